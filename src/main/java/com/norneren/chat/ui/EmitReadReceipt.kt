/*
 * Marks a message's conversation read on the IO dispatcher, then notifies the session.
 */
package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.ChatMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun emitReadReceipt(session: Session, m: ChatMessage) {
    withContext(Dispatchers.IO) { markConversationRead(session, m) }
    // Runs even if marking read failed.
    session.emitRead(m.conversationId)
}
