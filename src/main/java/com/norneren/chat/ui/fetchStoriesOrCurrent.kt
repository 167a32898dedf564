/*
 * Fetches this user's stories; if the call throws, returns the stories state already holds.
 */
package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.StoryItem

fun fetchStoriesOrCurrent(state: ShellState, session: Session): List<StoryItem> {
    return try {
        session.api.stories(state.user.id)
    } catch (e: Throwable) {
        state.stories
    }
}
