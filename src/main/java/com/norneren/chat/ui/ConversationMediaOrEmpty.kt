/*
 * Fetches a conversation's media from the session API and returns an empty list if the request
 * fails.
 */
package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.ChatMedia
import com.norneren.chat.data.Conversation

private suspend fun loadConversationMedia(session: Session, conversation: Conversation): List<ChatMedia> {
    return runCatching { session.api.conversationMedia(conversation.id) }.getOrElse { emptyList() }
}
