package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.ActiveCall

/**
 * Tells the server the callee accepted the call.
 */
internal class AcceptCallRequest(
    private val session: Session,
    private val call: ActiveCall,
) {
    /**
     * A failure comes back in the Result instead of being thrown.
     */
    suspend operator fun invoke(): Result<Unit> =
        runCatching { session.api.acceptCall(call.id) }
}
