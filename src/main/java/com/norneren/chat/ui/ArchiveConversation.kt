/*
 * Asks the server to archive a conversation, swallowing any thrown failure.
 */
package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.Conversation

suspend fun archiveConversation(session: Session, c: Conversation) {
    runCatching { session.api.archiveConversation(c.id, true) }
}
