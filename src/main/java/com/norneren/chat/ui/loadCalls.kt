/*
 * Runs fetchCalls on the IO dispatcher and assigns its result to state.calls afterward.
 */
package com.norneren.chat.ui

import com.norneren.chat.Session
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadCalls(state: ShellState, session: Session) {
    state.calls = withContext(Dispatchers.IO) { fetchCalls(state, session) }
}
