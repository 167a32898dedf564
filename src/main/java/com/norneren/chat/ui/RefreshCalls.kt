/*
 * Reloads calls off the main thread into shell state, keeping the current calls when loading
 * fails.
 */
package com.norneren.chat.ui

import com.norneren.chat.Session
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun refreshCalls(shellState: ShellState, session: Session) {
    shellState.calls = withContext(Dispatchers.IO) { fetchCalls(shellState, session) }
}
