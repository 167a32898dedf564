/*
 * Refreshes state.stories on the IO dispatcher through the copy fetcher, so a failed fetch keeps
 * existing stories.
 */
package com.norneren.chat.ui

import com.norneren.chat.Session
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadStoriesCopy(state: ShellState, session: Session) {
    state.stories = withContext(Dispatchers.IO) { fetchStoriesOrCurrentCopy(state, session) }
}
