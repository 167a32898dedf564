/*
 * Runs the story viewer lookup on the IO dispatcher and writes its result into shared UI state.
 */
package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.StoryItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Re-fetches only the viewers sheet rows. */
internal suspend fun refreshStoryViewers(
    state: ShellState,
    session: Session,
    item: StoryItem
) {
    // A failed load yields an empty list, which replaces any rows already shown.
    state.storyViewers = withContext(Dispatchers.IO) { loadStoryViewers(session, item) }
}
