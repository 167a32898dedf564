/*
 * Turns presses on the call notification's buttons into app actions. Any intent that carries an
 * action first cancels the call notification; accept then relaunches IncomingCallActivity with the
 * caller's extras copied across. Decline clears the pending incoming call in PendingPush, while
 * end records the call id there and stops OngoingCallService. For decline and end, when a session
 * exists and the call id is not blank, a background thread reports to the backend API and then to
 * the socket, and goAsync keeps the broadcast alive until that thread finishes.
 */
package com.norneren.chat.push

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.norneren.chat.IncomingCallActivity
import com.norneren.chat.Session
import com.norneren.chat.NorneRenChatApplication

/**
 * Handles accept, decline and end actions from call notifications.
 */
class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or a missing action returns before the notification is cancelled, so the
        // notification stays up in those cases.
        intent ?: return
        val action = intent.action ?: return
        // A missing call id becomes an empty string, which the decline and end branches treat as
        // blank, so they skip all network reporting.
        val callId = intent.getStringExtra(EXTRA_CALL_ID) ?: ""
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // This runs before the action is dispatched, so even an unrecognised action clears
        // notification 1001.
        nm.cancel(NOTIFICATION_ID_CALL)

        // The session is null when the application object is not a NorneRenChatApplication;
        // decline and end then only update local state.
        val session = (context.applicationContext as? NorneRenChatApplication)?.session

        when (action) {
            ACTION_ACCEPT_CALL -> {
                // Launch IncomingCallActivity in auto-accept mode
                val launch = Intent(context, IncomingCallActivity::class.java).apply {
                    // NEW_TASK is required to start an activity from a receiver's context;
                    // CLEAR_TOP with SINGLE_TOP delivers the intent to an existing instance
                    // instead of stacking a second one.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                    putExtra("type", "CALL")
                    putExtra(EXTRA_CALL_ID, callId)
                    putExtra("autoAccept", true)
                    // Each extra is copied as received, so one missing from the notification
                    // intent arrives in the activity as null.
                    putExtra(EXTRA_CALLER_NAME, intent.getStringExtra(EXTRA_CALLER_NAME))
                    putExtra(EXTRA_CALLER_ID, intent.getStringExtra(EXTRA_CALLER_ID))
                    putExtra(EXTRA_PHOTO, intent.getStringExtra(EXTRA_PHOTO))
                    putExtra(EXTRA_CALL_TYPE, intent.getStringExtra(EXTRA_CALL_TYPE))
                    putExtra(EXTRA_CONVERSATION_ID, intent.getStringExtra(EXTRA_CONVERSATION_ID))
                }
                context.startActivity(launch)
            }
            ACTION_DECLINE_CALL -> {
                // Clear any pending incoming call
                PendingPush.incomingCall = null
                if (callId.isNotBlank() && session != null) {
                    // goAsync lets onReceive return while the receiver stays active; finish sits
                    // in the finally block so it runs even if a call throws.
                    val pending = goAsync()
                    Thread {
                        try {
                            // Each call has its own runCatching, so a failed rejectCall still lets
                            // the socket reject go out.
                            runCatching { session.api.rejectCall(callId) }
                            runCatching { session.emitCallReject(callId, intent.getStringExtra(EXTRA_CALLER_ID)) }
                        } finally {
                            pending.finish()
                        }
                    }.start()
                }
            }
            ACTION_END_CALL -> {
                // Signal the end to both the backend and the peer socket.
                PendingPush.endCallId = callId
                // This stops the foreground service and cancels its notification 1002, which the
                // cancel above does not touch.
                OngoingCallService.stop(context)
                if (callId.isNotBlank() && session != null) {
                    val callerId = intent.getStringExtra(EXTRA_CALLER_ID)
                    val pending = goAsync()
                    Thread {
                        try {
                            runCatching { session.api.endCall(callId) }
                            // emitCallEnd takes the peer id first and the call id second, the
                            // reverse of emitCallReject.
                            runCatching { session.emitCallEnd(callerId, callId) }
                        } finally {
                            pending.finish()
                        }
                    }.start()
                }
            }
        }
    }

    companion object {
        const val ACTION_ACCEPT_CALL = "com.norneren.chat.ACTION_ACCEPT_CALL"
        const val ACTION_DECLINE_CALL = "com.norneren.chat.ACTION_DECLINE_CALL"
        const val ACTION_END_CALL = "com.norneren.chat.ACTION_END_CALL"
        /**
         * OngoingCallService posts under its own id 1002, so cancelling this id leaves the
         * in-progress notification alone.
         */
        const val NOTIFICATION_ID_CALL = 1001

        // Extra keys for call intents
        const val EXTRA_CALLER_NAME = "callerName"
        const val EXTRA_CALLER_ID = "callerId"
        const val EXTRA_CALL_TYPE = "callType"
        const val EXTRA_PHOTO = "photo"
        /**
         * OngoingCallService uses the same "callId" key, so its End action intent can be read with
         * these constants.
         */
        const val EXTRA_CALL_ID = "callId"
        const val EXTRA_CONVERSATION_ID = "conversationId"
    }
}
