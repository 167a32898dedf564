package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.StoryItem
import com.norneren.chat.data.StoryViewerRow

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
