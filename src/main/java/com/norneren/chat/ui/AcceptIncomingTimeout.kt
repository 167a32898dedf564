/*
 * Gives an accepted incoming call 25 seconds to connect, then ends it through mainShellFinishCall
 * if it has not. It reads the same ShellState fields that CallEngineListener.onConnected updates.
 */
package com.norneren.chat.ui

import android.content.Context
import android.widget.Toast
import com.norneren.chat.CallEngine
import com.norneren.chat.Session
import com.norneren.chat.data.ActiveCall
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// Ends the accepted call if it is still not connected after 25 seconds.
internal class AcceptIncomingTimeout(
    private val st: ShellState,
    private val live: ActiveCall,
    private val ctx: Context,
    private val callEngine: CallEngine,
    private val callOnly: Boolean,
    private val scope: CoroutineScope,
    private val session: Session,
    private val onCallOnlyFinished: () -> Unit,
) {
    suspend operator fun invoke() {
        delay(25000L)
        // The id check skips teardown if this call has already ended or another call has replaced
        // it. callConnected is the flag set when the engine reports a connection.
        if (st.activeCall?.id == live.id && !st.callConnected) {
            Toast.makeText(ctx, "Call could not connect. Please try again.", Toast.LENGTH_SHORT).show()
            mainShellFinishCall(
                st, callEngine, callOnly, ctx, scope, session, onCallOnlyFinished,
            )
        }
    }
}
