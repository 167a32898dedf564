/*
 * Sends the call's id to the session API; failures reach the caller.
 */
package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.ActiveCall

/** Decline an incoming call. */
internal suspend fun rejectIncomingCall(session: Session, call: ActiveCall) {
    session.api.rejectCall(call.id)
}
