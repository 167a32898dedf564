package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.CallRow

/**
 * On any failure, returns the calls already held in state, so the caller keeps its current list.
 */
fun fetchCalls(state: ShellState, session: Session): List<CallRow> {
    return try {
        session.api.calls()
    } catch (e: Throwable) {
        state.calls
    }
}
