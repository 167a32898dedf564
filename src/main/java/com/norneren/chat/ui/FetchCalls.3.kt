package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.CallRow

/**
 * Any failure returns the current state.calls, leaving the list unchanged.
 */
suspend fun fetchCalls(session: Session, state: ShellState): List<CallRow> =
    runCatching { session.api.calls() }.getOrElse { state.calls }
