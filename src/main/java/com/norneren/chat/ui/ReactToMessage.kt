package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.ChatMessage

/** Sends a reaction for this message and returns the resulting reactions. */
suspend fun reactToMessage(message: ChatMessage, session: Session, emoji: String): Map<String, String> =
    runCatching { session.api.react(message.id, emoji) }.getOrDefault(message.reactions)  // current reactions on failure
