/*
 * Sends the message content for translation on the IO dispatcher; any thrown error yields null.
 */
package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.ChatMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun translateText(session: Session, message: ChatMessage): String? =
    withContext(Dispatchers.IO) { runCatching { session.api.translate(message.content) }.getOrNull() }
