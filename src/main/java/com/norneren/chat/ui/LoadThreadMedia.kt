/*
 * Loads a conversation's media list on the IO dispatcher into the shell state, falling back to an
 * empty list when the request fails.
 */
package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.Conversation

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadThreadMedia(st: ShellState, session: Session, conv: Conversation) {
    st.threadMedia = withContext(Dispatchers.IO) {
        runCatching { session.api.conversationMedia(conv.id) }.getOrDefault(emptyList())
    }
}
