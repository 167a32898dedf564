/*
 * Fetches stories for state.user.id, falling back to state.stories if the fetch throws.
 */
package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.StoryItem

fun fetchStoriesOrCurrentCopy(state: ShellState, session: Session): List<StoryItem> {
    return try {
        session.api.stories(state.user.id)
    } catch (e: Throwable) {
        state.stories
    }
}
