package com.norneren.chat.ui

import com.norneren.chat.data.ChatMessage

/** Suspend mapper that yields null for every message. */
internal suspend fun chatThreadScreen31Lambda1(
    message: ChatMessage,
): Any? {
    // The message is never read and nothing suspends, so callers always get null.
    return null
}
