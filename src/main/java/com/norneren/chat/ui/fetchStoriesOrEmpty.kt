/*
 * Fetches stories for the state's user, or an empty list if the request throws.
 */
package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.StoryItem

fun fetchStoriesOrEmpty(session: Session, state: ShellState): List<StoryItem> {
    return try {
        session.api.stories(state.user.id)
    } catch (e: Throwable) {
        emptyList()
    }
}
