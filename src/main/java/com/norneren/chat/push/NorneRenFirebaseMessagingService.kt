/*
 * Turns incoming FCM pushes into Android notifications and keeps the device's push token
 * registered with the backend. onMessageReceived reads the data payload first and falls back to
 * the notification block. CALL pushes store an ActiveCall in PendingPush and post a ringing call
 * notification whose accept and decline buttons go to CallActionReceiver. Other types post a plain
 * notification that opens MainActivity. Both posting paths call ensureChannels before building, so
 * their channel ids exist on every post. PendingPush is the state shared with the rest of the app
 * after a tap.
 */
package com.norneren.chat.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.norneren.chat.IncomingCallActivity
import com.norneren.chat.MainActivity
import com.norneren.chat.R
import com.norneren.chat.NorneRenChatApplication
import com.norneren.chat.data.ActiveCall

class NorneRenFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        // runCatching covers both the cast to NorneRenChatApplication and the session lookup; any
        // failure gives null, and then the token is not sent.
        val session = runCatching { (application as NorneRenChatApplication).session }.getOrNull()
        // The token is only registered while signed in, on a separate thread because this callback
        // is not a coroutine, and any error from registerFcm is swallowed.
        if (session?.signedIn() == true) Thread { runCatching { session.api.registerFcm(token) } }.start()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        // A missing type counts as MESSAGE, and upper-casing lets "call" match "CALL".
        val type = (data["type"] ?: "MESSAGE").uppercase()
        // Payload keys win over the notification block, which wins over the fixed fallback title.
        val title = data["title"] ?: message.notification?.title ?: "Sri Hari Chat"
        val body = data["body"] ?: message.notification?.body ?: ""

        if (type == "CALL") {
            val callId = data["callId"].orEmpty()
            val callerName = data["callerName"].orEmpty().ifBlank { "Incoming Call" }
            // Remember the incoming call so it can be picked up later.
            if (callId.isNotBlank()) {
                // Photo keys are tried in this order, the same order used for the accept intent's
                // photo extra.
                val callPhoto = data["photo"] ?: data["callerPhoto"] ?: data["profilePhoto"]
                // Fields are positional; only the video flag comes from the payload's callType,
                // matched case-insensitively, so "video" and "VIDEO" both give true.
                PendingPush.incomingCall = ActiveCall(
                    callId, callerName, callPhoto,
                    data["callType"].equals("VIDEO", true),
                    false,
                    data["callerId"].orEmpty(),
                    null,
                    false,
                )
            }
            // The call notification is posted even when callId is blank; the return keeps call
            // pushes off the generic path below.
            showCallNotification(callerName, if (data["callType"].equals("VIDEO", true)) "Incoming Video Call" else "Incoming Voice Call", callId, data)
            return
        } else if (type == "MESSAGE") {
            // This is set to null when the payload has no conversationId, which clears any earlier
            // value.
            PendingPush.openConversationId = data["conversationId"]
        }

        // Type-based channel first, then the server-sent alerts channel, else messages.
        val channelId = when {
            type == "FRIEND_REQUEST" -> "friends"
            type == "SECURITY" -> "security"
            data["channel_id"] == "norneren_alerts_v1" -> "norneren_alerts_v1"
            else -> "messages"
        }
        // The id is type.hashCode(), so a new push of the same type replaces the earlier
        // notification of that type rather than stacking.
        show(title, body, channelId, type.hashCode(), data)
    }

    private fun showCallNotification(callerName: String, subText: String, callId: String, extra: Map<String, String>) {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        ensureChannels(nm)

        // Payload entries are added after type and callId, so a "type" or "callId" key in the data
        // map replaces the value set here.
        val openIntent = Intent(this, IncomingCallActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("type", "CALL")
            putExtra("callId", callId)
            extra.forEach { (k, v) -> putExtra(k, v) }
        }
        // XOR with different constants gives the accept and decline PendingIntents their own
        // request codes, all derived from the same callId.
        val fullScreenPi = PendingIntent.getActivity(
            this, callId.hashCode(), openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val ansIntent = Intent(this, CallActionReceiver::class.java).apply {
            action = "com.norneren.chat.ACTION_ACCEPT_CALL"
            putExtra("callId", callId)
            putExtra("callerName", callerName)
            putExtra("callerId", extra["callerId"] ?: "")
            putExtra("photo", extra["photo"] ?: extra["callerPhoto"] ?: extra["profilePhoto"])
            putExtra("callType", extra["callType"] ?: "")
            putExtra("conversationId", extra["conversationId"] ?: "")
        }
        val acceptPi = PendingIntent.getBroadcast(
            this, callId.hashCode() xor 0xA11, ansIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val decIntent = Intent(this, CallActionReceiver::class.java).apply {
            action = "com.norneren.chat.ACTION_DECLINE_CALL"
            putExtra("callId", callId)
            putExtra("callerId", extra["callerId"] ?: "")
        }
        val declinePi = PendingIntent.getBroadcast(
            this, callId.hashCode() xor 0xDEC, decIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The 45 s timeout removes an unanswered call notification, and setOngoing stops the user
        // from swiping it away.
        val ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        val notifBuilder = NotificationCompat.Builder(this, "calls").setSmallIcon(R.drawable.ic_logo)
            .setContentTitle(callerName).setContentText(subText).setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL).setAutoCancel(true).setOngoing(true)
            .setTimeoutAfter(45_000L).setSound(ringtoneUri)
            // Same pattern as the "calls" channel.
            .setVibrate(longArrayOf(0L, 1000L, 500L, 1000L, 500L, 1000L))
            .setFullScreenIntent(fullScreenPi, true)
            .setContentIntent(fullScreenPi)

        // CallStyle is only used from API 31; older versions get two plain actions instead.
        // forIncomingCall takes decline before accept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val caller = Person.Builder().setName(callerName).setImportant(true).build()
            notifBuilder.setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, declinePi, acceptPi))
        } else {
            notifBuilder.addAction(android.R.drawable.ic_menu_call, "Accept", acceptPi)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Decline", declinePi)
        }
        // A fixed id means a new call replaces any current call notification, and
        // CallActionReceiver can cancel it by the same constant.
        nm.notify(CallActionReceiver.NOTIFICATION_ID_CALL, notifBuilder.build())
    }

    private fun show(title: String, body: String, channelId: String, id: Int, extra: Map<String, String> = emptyMap()) {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        ensureChannels(nm)
        // Every payload entry becomes an extra, so MainActivity can read keys such as
        // conversationId from the tap.
        val intent = Intent(this, MainActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP; extra.forEach { (k, v) -> putExtra(k, v) } }
        // The request code equals the notification id, so pushes of one type share a
        // PendingIntent, and FLAG_UPDATE_CURRENT puts the newest extras in it.
        val pi = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        nm.notify(id, NotificationCompat.Builder(this, channelId).setSmallIcon(R.drawable.ic_logo).setContentTitle(title).setContentText(body).setAutoCancel(true).setContentIntent(pi).setPriority(NotificationCompat.PRIORITY_HIGH).build())
    }

    /**
     * Runs on every post. Re-creating an existing channel id only updates its name and
     * description, so sound and vibration stay as first created, or as the user later changed
     * them.
     */
    private fun ensureChannels(nm: NotificationManager) {
        val ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        val audioAttr   = android.media.AudioAttributes.Builder()
            .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        val caller = NotificationChannel("calls", "Incoming Calls", NotificationManager.IMPORTANCE_HIGH)
            .apply {
                description = "Notifications for incoming voice and video calls"
                enableVibration(true)
                // Pattern: wait 0 ms, then vibrate 1000 ms three times with 500 ms gaps, about 4 s
                // in total.
                vibrationPattern = longArrayOf(0L, 1000L, 500L, 1000L, 500L, 1000L)
                setSound(ringtoneUri, audioAttr)
                lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
            }
        nm.createNotificationChannel(caller)
        nm.createNotificationChannel(NotificationChannel("messages", "Messages", NotificationManager.IMPORTANCE_HIGH)
            .apply {
                description = "Notifications for new chat messages"
                enableVibration(true)
                lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
            })
        // Alerts channel (id: norneren_alerts_v1).
        nm.createNotificationChannel(NotificationChannel(
            "norneren_alerts_v1", "Shri Hari Alerts", NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Notifications for bets, approvals, deposits & withdrawals"
            enableVibration(true)
            lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
        })
        // Per-type channels, created only when not present yet.
        listOf(
            Triple("friends",   "Friend Requests",      NotificationManager.IMPORTANCE_DEFAULT),
            Triple("security",  "Security & System",    NotificationManager.IMPORTANCE_DEFAULT),
        ).forEach { (id, name, importance) ->
            if (nm.getNotificationChannel(id) == null) {
                // These two channels get no description and default importance, so they alert less
                // prominently than calls or messages.
                nm.createNotificationChannel(NotificationChannel(id, name, importance).apply {
                    enableVibration(true)
                })
            }
        }
    }
}
