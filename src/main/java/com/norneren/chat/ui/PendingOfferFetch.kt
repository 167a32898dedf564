package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.ActiveCall

/**
 * Fetches the caller's pending SDP offer from the server; null if there is none or the request fails.
 */
internal class PendingOfferFetch(
    private val session: Session,
    private val call: ActiveCall,
) {
    suspend operator fun invoke(): String? =
        runCatching {
            val pending = session.api.pendingCall(call.id)
            // A missing pending call and a missing "offer" field both yield null; the offer is
            // returned as JSON text.
            pending?.optJSONObject("offer")?.toString()
        }.getOrNull()
}
