/*
 * Two overloads fetch the conversation list and differ only on failure: with a ShellState, any
 * error keeps its current list; without one, the result is an empty list.
 */
package com.norneren.chat.ui

import com.norneren.chat.data.Conversation

internal suspend fun loadConversations(
    st: ShellState,
    isPlayerRole: Boolean,
    officialBookieConv: Conversation?,
): List<Conversation> = try { fetchConversations(isPlayerRole, officialBookieConv) } catch (_: Throwable) { st.conversations }

internal suspend fun loadConversations(isPlayerRole: Boolean, officialBookieConv: Conversation?): List<Conversation> {
    return runCatching { fetchConversations(isPlayerRole, officialBookieConv) }.getOrDefault(emptyList())
}
