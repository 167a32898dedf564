package com.norneren.chat.ui

import com.norneren.chat.data.Conversation

internal suspend fun loadConversations(isPlayerRole: Boolean, officialBookieConv: Conversation?): List<Conversation> {
    // A failed fetch looks the same as having no conversations.
    return runCatching { fetchConversations(isPlayerRole, officialBookieConv) }.getOrDefault(emptyList())
}
