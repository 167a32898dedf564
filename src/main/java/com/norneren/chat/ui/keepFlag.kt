package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.ChatMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// A failed request is treated as not kept
suspend fun keepFlag(session: Session, message: ChatMessage): Boolean =
    withContext(Dispatchers.IO) { runCatching { session.api.keepMessage(message.id, true) }.getOrDefault(false) }
