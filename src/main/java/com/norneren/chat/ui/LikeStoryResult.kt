/*
 * Likes a story through the session API and wraps the returned pair or any thrown failure in a
 * Result.
 */
package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.StoryItem

internal suspend fun likeStoryResult(session: Session, item: StoryItem): Result<Pair<Boolean, Int>> =
    runCatching { session.api.likeStory(item.id) }
