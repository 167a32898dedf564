package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.CallRow

// Falls back to the currently shown calls when the request fails.
suspend fun fetchCalls(shellState: ShellState, session: Session): List<CallRow> {
    // The fallback list is read only after the request has finished.
    return runCatching { session.api.calls() }.getOrDefault(shellState.calls)
}

/**
 * Any failure returns the current state.calls, leaving the list unchanged.
 */
suspend fun fetchCalls(session: Session, state: ShellState): List<CallRow> =
    runCatching { session.api.calls() }.getOrElse { state.calls }
