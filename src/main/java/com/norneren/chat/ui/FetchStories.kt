/*
 * Both overloads differ only in parameter order; each loads the user's stories and falls back to
 * the stories already in state if the call throws.
 */
package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.StoryItem

suspend fun fetchStories(session: Session, state: ShellState): List<StoryItem> =
    runCatching { session.api.stories(state.user.id) }.getOrElse { state.stories }

suspend fun fetchStories(
    st: ShellState,
    session: Session,
): List<StoryItem> =
    runCatching {
        session.api.stories(st.user.id)
    }.getOrElse { st.stories }
