/*
 * A foreground service that keeps the app running in the background. On each start it makes sure
 * both notification channels exist, posts a silent, minimal-priority ongoing notification with id
 * 42, and connects the socket if the session is signed in. START_STICKY lets the system recreate
 * the service after killing it, which runs onStartCommand again, this time with a null intent.
 * ensureChannels is also called by LocalNotifier, so message notifications get their channel even
 * when this service was never started.
 */
package com.norneren.chat.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.norneren.chat.MainActivity
import com.norneren.chat.R
import com.norneren.chat.NorneRenChatApplication

/**
 * Foreground service that keeps the socket connected while the app is backgrounded.
 */
class MessageKeepAliveService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        ensureChannels(nm)

        // Request code 1 and no extras: tapping opens MainActivity plainly.
        val open = PendingIntent.getActivity(
            this, 1,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(this, "presence")
            .setSmallIcon(R.drawable.ic_logo)
            .setContentTitle("Sri Hari Chat")
            .setContentText("Connected in background • Live updates active")
            .setOngoing(true)
            .setSilent(true)
            .setContentIntent(open)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .build()

        // From API 34 startForeground must be given a type, and that type has to be declared for
        // the service in the manifest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // After startForegroundService, startForeground has to be called within a few seconds,
            // or the system stops the app.
            startForeground(42, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            @Suppress("DEPRECATION")
            startForeground(42, notification)
        }
        val session = (application as? NorneRenChatApplication)?.session
        // When no session is signed in, the service stays up showing only its notification and
        // opens no connection.
        if (session != null && session.signedIn()) session.connectSocket()
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        fun start(ctx: Context) {
            // The caller commits the service to calling startForeground promptly, which
            // onStartCommand does on every start.
            ctx.startForegroundService(Intent(ctx, MessageKeepAliveService::class.java))
        }

        fun ensureChannels(nm: NotificationManager) {
            // A channel's sound and importance cannot be changed by the app once created, so edits
            // here reach only installs that do not yet have the channel.
            if (nm.getNotificationChannel("messages") == null) {
                val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                @Suppress("DEPRECATION")
                val audioAttrs = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
                nm.createNotificationChannel(NotificationChannel("messages", "Messages", NotificationManager.IMPORTANCE_HIGH).apply {
                    enableVibration(true)
                    setSound(soundUri, audioAttrs)
                })
            }
            if (nm.getNotificationChannel("presence") == null) {
                // Minimum importance keeps the persistent notification collapsed and silent, and
                // badges are turned off.
                nm.createNotificationChannel(NotificationChannel("presence", "Background", NotificationManager.IMPORTANCE_MIN).apply { setShowBadge(false) })
            }
        }
    }
}
