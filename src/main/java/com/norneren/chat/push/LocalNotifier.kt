/*
 * Posts a high-priority notification for an incoming message that opens MainActivity on that
 * conversation. The conversation id's hash serves as both the notification id and the
 * PendingIntent request code. A newer message in the same conversation therefore replaces the
 * earlier notification, and its tap target is updated as well.
 */
package com.norneren.chat.push

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.norneren.chat.MainActivity
import com.norneren.chat.R

/**
 * Direct local notification for incoming messages.
 */
object LocalNotifier {
    fun message(ctx: Context, conversationId: String, title: String, body: String) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // On Android 8 and later a notification posted to a missing channel is not shown, so the
        // "messages" channel is created here if needed.
        MessageKeepAliveService.ensureChannels(nm)
        val open = Intent(ctx, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("conversationId", conversationId)
            putExtra("type", "MESSAGE")
        }
        // Two conversations whose ids hash to the same Int share one notification slot and one
        // PendingIntent.
        val notifId = conversationId.hashCode()
        // FLAG_UPDATE_CURRENT overwrites the extras of an existing PendingIntent with the same
        // request code, so a tap opens the latest conversation posted under this id.
        val pi = PendingIntent.getActivity(
            ctx, notifId, open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val built = NotificationCompat.Builder(ctx, "messages")
            .setSmallIcon(R.drawable.ic_logo)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        nm.notify(notifId, built)
    }
}
