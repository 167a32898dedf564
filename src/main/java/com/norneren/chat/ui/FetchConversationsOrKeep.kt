/*
 * Loads the conversation list, returning the list already in state.conversations if the fetch
 * throws.
 */
package com.norneren.chat.ui

import com.norneren.chat.data.Conversation

suspend fun fetchConversationsOrKeep(state: ShellState, isPlayerRole: Boolean, officialBookieConv: Conversation): List<Conversation> =
    runCatching { fetchConversations(isPlayerRole, officialBookieConv) }.getOrElse { state.conversations }
