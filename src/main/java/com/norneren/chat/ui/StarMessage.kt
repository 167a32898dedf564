package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.ChatMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Stars a message on the server, off the main thread. A failure comes back in the result. */
suspend fun starMessage(session: Session, message: ChatMessage): Result<Unit> =
    withContext(Dispatchers.IO) { runCatching { session.api.starMessage(message.id) } }
