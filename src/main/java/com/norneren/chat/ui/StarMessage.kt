package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.ChatMessage

/** Stars a message on the server. On any exception, nothing happens. */
suspend fun starMessage(session: Session, message: ChatMessage) {
    // The outcome is discarded, so callers cannot tell whether starring succeeded.
    runCatching { session.api.starMessage(message.id) }
}
