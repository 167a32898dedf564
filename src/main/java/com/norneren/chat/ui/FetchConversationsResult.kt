/*
 * Loads the conversation list and wraps any thrown failure in a Result instead of letting it
 * propagate.
 */
package com.norneren.chat.ui

import com.norneren.chat.data.Conversation

suspend fun fetchConversationsResult(
    isPlayerRole: Boolean,
    officialBookieConv: Conversation?,
): Result<List<Conversation>> =
    runCatching {
        fetchConversations(
            isPlayerRole = isPlayerRole,
            officialBookieConv = officialBookieConv,
        )
    }
