/*
 * A foreground service that runs for the length of an active call. It reads the call details from
 * its start intent and builds a notification. Tapping the notification reopens the call, in
 * IncomingCallActivity when callOnly is set and in MainActivity otherwise. Its End button
 * broadcasts ACTION_END_CALL to CallActionReceiver, which calls stop(). The service runs with the
 * microphone foreground type, adding camera for video, and audio calls also hold a proximity wake
 * lock that onDestroy releases. START_NOT_STICKY means the system does not restart it after a
 * kill.
 */
package com.norneren.chat.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import com.norneren.chat.IncomingCallActivity
import com.norneren.chat.MainActivity
import com.norneren.chat.R

/**
 * Foreground service for an active call: shows a persistent "in progress"
 * notification with an End action, and grabs a proximity wake lock so audio
 * calls blank the screen near the face.
 */
class OngoingCallService : Service() {

    /**
     * Non-null only while an audio call holds the lock; at most one lock is kept.
     */
    private var proximityLock: PowerManager.WakeLock? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A stop intent removes the notification and ends the service without rebuilding anything;
        // onDestroy then frees the lock.
        if (intent?.action == ACTION_STOP) { stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); return START_NOT_STICKY }
        val callId = intent?.getStringExtra(EXTRA_CALL_ID) ?: ""
        val peerId = intent?.getStringExtra(EXTRA_PEER_ID) ?: ""
        // A null or blank name falls back to a fixed title.
        val name = intent?.getStringExtra(EXTRA_NAME).orEmpty().ifBlank { "Sri Hari call" }
        // Comparing with true turns a null intent into false.
        val video = intent?.getBooleanExtra(EXTRA_VIDEO, false) == true
        val callOnly = intent?.getBooleanExtra(EXTRA_CALL_ONLY, false) == true

        ensureChannel()
        // Fixed request code 31 with UPDATE_CURRENT means a later start replaces these extras, so
        // a tap always carries the newest call.
        val open = PendingIntent.getActivity(
            this, 31,
            Intent(this, if (callOnly) IncomingCallActivity::class.java else MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                putExtra(EXTRA_CALL_ID, callId)
                putExtra(CallActionReceiver.EXTRA_CALLER_ID, peerId)
                putExtra(CallActionReceiver.EXTRA_CALLER_NAME, name)
                putExtra(CallActionReceiver.EXTRA_CALL_TYPE, if (video) "VIDEO" else "AUDIO")
                // The opened screen receives the same autoAccept flag that the notification's
                // accept path sets.
                putExtra("autoAccept", true)
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Fixed request code 32 with UPDATE_CURRENT keeps the End button pointed at the current
        // call id and peer.
        val endPi = PendingIntent.getBroadcast(
            this, 32,
            Intent(this, CallActionReceiver::class.java).apply {
                // The receiver dispatches on this action string.
                action = CallActionReceiver.ACTION_END_CALL
                putExtra(EXTRA_CALL_ID, callId)
                putExtra(CallActionReceiver.EXTRA_CALLER_ID, peerId)
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_logo)
            .setContentTitle(name)
            .setContentText(if (video) "Video call in progress" else "Voice call in progress")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(open)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "End call", endPi)
            .build()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // For a video call the type is MICROPHONE or CAMERA; for an audio call it is
            // MICROPHONE alone. Both types must also be declared for the service in the manifest.
            val type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or
                (if (video) ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA else 0)
            startForeground(NOTIFICATION_ID, notification, type)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }

        // Video calls skip the lock and leave the screen on.
        if (!video) acquireProximityLock()
        return START_NOT_STICKY
    }

    /**
     * The lock is released before the service is torn down.
     */
    override fun onDestroy() { releaseProximityLock(); super.onDestroy() }
    override fun onBind(intent: Intent?): IBinder? = null

    private fun ensureChannel() {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel that already exists does not change its importance, so calling this
        // on every start is harmless. Low importance means the notification makes no sound.
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "Ongoing calls", NotificationManager.IMPORTANCE_LOW))
    }

    private fun acquireProximityLock() {
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        // Devices without proximity wake lock support simply get no screen blanking.
        if (!pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) return
        // A start while running (a second audio call) drops the earlier lock before replacing it.
        releaseProximityLock()
        @Suppress("DEPRECATION")
        proximityLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "NorneRenChat:call-proximity").apply {
            // Because the lock is not reference-counted, one release frees it however many
            // acquires happened. It has no timeout and is held until it is released.
            setReferenceCounted(false); acquire()
        }
    }

    private fun releaseProximityLock() {
        // The isHeld check avoids releasing a lock that is no longer held.
        proximityLock?.let { if (it.isHeld) it.release() }; proximityLock = null
    }

    companion object {
        private const val CHANNEL = "ongoing_calls"
        private const val NOTIFICATION_ID = 1002
        /**
         * This matches CallActionReceiver.EXTRA_CALL_ID, so both classes read the same extra.
         */
        private const val EXTRA_CALL_ID = "callId"
        private const val EXTRA_PEER_ID = "peerId"
        private const val EXTRA_NAME = "name"
        private const val EXTRA_VIDEO = "video"
        private const val EXTRA_CALL_ONLY = "callOnly" // open IncomingCallActivity instead of MainActivity
        private const val ACTION_STOP = "com.norneren.chat.STOP_ONGOING_CALL"

        /**
         * Each call starts onStartCommand again, which rebuilds the notification and lock for the
         * new details.
         */
        fun start(
            ctx: Context,
            callId: String,
            peerId: String,
            name: String,
            video: Boolean,
            callOnly: Boolean = false,
        ) {
            val i = Intent(ctx, OngoingCallService::class.java).apply {
                putExtra(EXTRA_CALL_ID, callId); putExtra(EXTRA_PEER_ID, peerId)
                putExtra(EXTRA_NAME, name); putExtra(EXTRA_VIDEO, video)
                putExtra(EXTRA_CALL_ONLY, callOnly)
            }
            ctx.startForegroundService(i)
        }

        /**
         * stopService triggers onDestroy if the service is running. The explicit cancel removes
         * notification 1002 even when it is not running.
         */
        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, OngoingCallService::class.java))
            (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(NOTIFICATION_ID)
        }
    }
}
