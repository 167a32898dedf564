package com.norneren.chat.push

import com.norneren.chat.data.ActiveCall

/** One-shot handoff of pending push state. */
object PendingPush {
    /**
     * Fields are written from receivers and background threads and read elsewhere, so volatile
     * keeps writes visible.
     */
    @Volatile
    var openConversationId: String? = null

    @Volatile
    var incomingCall: ActiveCall? = null

    /** Set by the "End call" action with the id of the call to end. */
    @Volatile
    var endCallId: String? = null

    @Volatile
    var joinCallToken: String? = null

    /**
     * Returns the current value and clears it, so each handoff is acted on once.
     */
    fun consumeConversation(): String? = openConversationId.also { openConversationId = null }

    fun consumeIncoming(): ActiveCall? = incomingCall.also { incomingCall = null }

    fun consumeEndCall(): String? = endCallId.also { endCallId = null }
}
