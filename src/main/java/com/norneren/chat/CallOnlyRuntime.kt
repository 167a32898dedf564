package com.norneren.chat

import com.norneren.chat.data.ActiveCall

/**
 * The call that IncomingCallActivity (the root in call-only mode) is handling, process-wide, so
 * MainActivity's shell does not ring or drive the same call too.
 */
object CallOnlyRuntime {
    /** Id of the call-only activity's call; null when it has none. */
    @Volatile var callId: String? = null
        private set

    /** Whether that call's media connected. */
    @Volatile var connected = false
        private set

    @Volatile private var pending: Pair<ActiveCall, Boolean>? = null

    /**
     * Hands [call] to the call-only root, to ring or (with [autoAccept]) to answer at once. A repeat
     * launch for the call already connected (the ongoing-call notification opens it with
     * autoAccept) changes nothing.
     */
    fun begin(call: ActiveCall, autoAccept: Boolean) {
        if (call.id == callId && connected) return
        callId = call.id
        connected = false
        pending = call to autoAccept
    }

    /** The call handed over by [begin] and whether to answer it, once. */
    fun take(): Pair<ActiveCall, Boolean>? = pending.also { pending = null }

    fun markConnected() { connected = true }

    fun end() {
        callId = null
        connected = false
        pending = null
    }
}
