/*
 * Waits 25 seconds after an outgoing call starts. If that same call is still active but not
 * connected, it shows a toast and ends the call through the supplied finishCall, passing every
 * argument on unchanged.
 */
package com.norneren.chat.ui

import android.content.Context
import android.widget.Toast

import com.norneren.chat.CallEngine
import com.norneren.chat.Session
import com.norneren.chat.data.ActiveCall

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

suspend fun checkOutgoingCallConnected(
    st: ShellState,
    call: ActiveCall,
    ctx: Context,
    callEngine: CallEngine,
    callOnly: Boolean,
    scope: CoroutineScope,
    session: Session,
    onCallOnlyFinished: () -> Unit,
    finishCall: (ShellState, CallEngine, Boolean, Context, CoroutineScope, Session, () -> Unit) -> Unit,
) {
    // Give up on the call if it is still not connected after the timeout.
    delay(25_000)
    // Comparing ids keeps a newer call started during the wait from being ended.
    if (st.activeCall?.id == call.id && !st.callConnected) {
        Toast.makeText(
            ctx,
            "Call could not connect. Please try again.",
            Toast.LENGTH_SHORT,
        ).show()
        finishCall(st, callEngine, callOnly, ctx, scope, session, onCallOnlyFinished)
    }
}
