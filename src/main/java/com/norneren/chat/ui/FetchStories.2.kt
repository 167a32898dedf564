package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.StoryItem

suspend fun fetchStories(
    st: ShellState,
    session: Session,
): List<StoryItem> =
    runCatching {
        // On failure, the stories already held in st are kept.
        session.api.stories(st.user.id)
    }.getOrElse { st.stories }
