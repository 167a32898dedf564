/*
 * Deletes a story by its id; any thrown exception becomes a failed Result.
 */
package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.StoryItem

internal suspend fun deleteStoryResult(
    session: Session,
    item: StoryItem
): Result<Unit> = runCatching { session.api.deleteStory(item.id); Unit }
