/*
 * Loads a conversation's messages for the current user and falls back to the cached messages if
 * the request fails.
 */
package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.ChatMessage
import com.norneren.chat.data.Conversation

internal suspend fun fetchConversationMessages(
    state: ShellState,
    conversation: Conversation,
    session: Session,
): List<ChatMessage> {
    // Any failure here is swallowed, so it never stops the message fetch below.
    runCatching { session.api.conversationMemberKeys(conversation.id) }
    return runCatching { session.api.messages(conversation.id, state.user.id) }.getOrDefault(state.cachedMessages(conversation.id))
}
