package com.norneren.chat.ui

/**
 * Returns the chat id for the story's userId; exceptions propagate uncaught.
 */
internal fun createDirectChatId(session: com.norneren.chat.Session, s: com.norneren.chat.data.StoryItem): String {
    return session.api.createDirect(s.userId)
}
