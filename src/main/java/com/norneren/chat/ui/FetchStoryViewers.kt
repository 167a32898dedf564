package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.StoryItem
import com.norneren.chat.data.StoryViewerRow

/**
 * Loads the viewers for a status, returning `[]` on any error.
 */
internal fun fetchStoryViewers(session: Session, item: StoryItem): List<StoryViewerRow> =
    runCatching { session.api.storyViewers(item.id).second }.getOrElse { emptyList() }
