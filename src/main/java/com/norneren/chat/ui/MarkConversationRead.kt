/*
 * Marks a conversation read through the API, either from a message or from the conversation, and
 * returns the outcome as a Result instead of throwing.
 */
package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.ChatMessage
import com.norneren.chat.data.Conversation

suspend fun markConversationRead(session: Session, m: ChatMessage): Result<Unit> = runCatching {
    session.api.markRead(m.conversationId)
}

internal suspend fun markConversationRead(session: Session, conversation: Conversation): Result<Unit> =
    runCatching {
        session.api.markRead(conversation.id)
    }
