package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.StoryItem
import com.norneren.chat.data.StoryViewerRow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the viewers of a story; any failure yields an empty list.
 */
internal suspend fun loadStoryViewers(
    session: Session,
    item: StoryItem
): List<StoryViewerRow> {
    // Only the second element of the returned pair is kept.
    return runCatching { session.api.storyViewers(item.id).second }.getOrDefault(emptyList())
}

/**
 * Loads the viewers for a status in the background and stores them in UI
 * state. Wraps [fetchStoryViewers] (which catches its own errors) with an IO
 * dispatch and the `storyViewers` write.
 */
internal suspend fun loadStoryViewers(state: ShellState, session: Session, item: StoryItem) {
    // fetchStoryViewers never throws, so this write always happens; on error it stores an empty
    // list, replacing earlier viewers.
    state.storyViewers = withContext(Dispatchers.IO) {
        fetchStoryViewers(session, item)
    }
}
