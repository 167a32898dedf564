package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.ChatMessage

/** Delete a message from the server. */
suspend fun deleteMessage(session: Session, message: ChatMessage): Result<Unit> = runCatching {
    // Failures come back as a failed Result instead of being thrown, so callers must check it.
    session.api.deleteMessage(message.id)
}
