/*
 * Asks the session's API to end the given call by its id.
 */
package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.ActiveCall

internal suspend fun endActiveCall(session: Session, call: ActiveCall) {
    session.api.endCall(call.id)
}
