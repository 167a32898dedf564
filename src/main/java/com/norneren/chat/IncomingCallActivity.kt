package com.norneren.chat

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.norneren.chat.data.ActiveCall
import com.norneren.chat.push.PendingPush
import com.norneren.chat.ui.NorneRenChatApp
import com.norneren.chat.ui.ProvideNorneRenFont
import com.norneren.chat.ui.theme.NorneRenTheme

/**
 * The lock-screen call activity that call notifications open (shown when locked, turning the screen
 * on: see the manifest): the root in call-only mode for the call in its extras, answered at once
 * when the intent asks (autoAccept); it finishes when the call is over.
 */
class IncomingCallActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        take(intent)
        val session = (application as NorneRenChatApplication).session
        setContent {
            NorneRenTheme {
                ProvideNorneRenFont {
                    NorneRenChatApp(session, callOnly = true, onCallOnlyFinished = { CallOnlyRuntime.end(); finish() })
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        take(intent)
    }

    /** The call of [intent] (else the one a push left pending) goes to the call-only root. */
    private fun take(intent: Intent) {
        val pushed = PendingPush.consumeIncoming()
        val call = callFromExtras(intent) ?: pushed ?: return
        CallOnlyRuntime.begin(call, intent.getBooleanExtra("autoAccept", false))
    }

    companion object {
        /** The call a notification's extras describe (callId, callerName, callerId, photo, callType, conversationId); null without an id. */
        fun callFromExtras(i: Intent): ActiveCall? {
            val id = i.getStringExtra("callId").orEmpty().ifBlank { return null }
            return ActiveCall(
                id, i.getStringExtra("callerName").orEmpty().ifBlank { "Incoming Call" },
                i.getStringExtra("photo") ?: i.getStringExtra("callerPhoto"),
                i.getStringExtra("callType").equals("VIDEO", true), false,
                i.getStringExtra("callerId").orEmpty(),
                conversationId = i.getStringExtra("conversationId").orEmpty(),
            )
        }
    }
}
