package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.ChatMessage

/**
 * Failures come back inside the Result instead of being thrown.
 */
suspend fun markConversationRead(session: Session, m: ChatMessage): Result<Unit> = runCatching {
    session.api.markRead(m.conversationId)
}
