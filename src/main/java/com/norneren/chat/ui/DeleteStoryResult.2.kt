package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.StoryItem

/**
 * Deletes a status via the API, reporting success or failure as a [Result]
 * instead of throwing.
 */
internal fun deleteStoryResult(session: Session, item: StoryItem): Result<Unit> =
    runCatching { session.api.deleteStory(item.id) }
