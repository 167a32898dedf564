package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.ChatMessage
import com.norneren.chat.data.Conversation

internal suspend fun reloadOpenThreadMessages(st: ShellState, session: Session, conversation: Conversation): List<ChatMessage> {
    // If the fetch fails, st.messages is returned, so the open thread's messages stay unchanged.
    val fresh = runCatching { session.api.messages(conversation.id, st.user.id) }.getOrElse { return st.messages }
    // What only this device knows stays: messages hidden here, translations, and sends not yet
    // stored by the server (ids "local-…").
    val known = st.messages.associateBy { it.id }
    return fresh.filter { known[it.id]?.hidden != true }.map { m -> known[m.id]?.translation?.let { m.copy(translation = it) } ?: m } +
        st.messages.filter { it.id.startsWith("local-") }
}
