/*
 * Loads stories for st.user's id; any exception from the call gives an empty list.
 */
package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.StoryItem

internal suspend fun reloadPeopleStories(session: Session, st: ShellState): List<StoryItem> {
    return runCatching { session.api.stories(st.user.id) }.getOrElse { emptyList() }
}
