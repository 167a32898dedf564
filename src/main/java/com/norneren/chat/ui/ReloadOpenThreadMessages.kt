package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.ChatMessage
import com.norneren.chat.data.Conversation

internal suspend fun reloadOpenThreadMessages(st: ShellState, session: Session, conversation: Conversation): List<ChatMessage> {
    // If the fetch fails, st.messages is returned, so the open thread's messages stay unchanged.
    val fresh = runCatching { session.api.messages(conversation.id, st.user.id) }.getOrElse { return st.messages }
    return fresh
}
