/*
 * Loads conversations, substituting the current st.conversations if loading throws.
 */
package com.norneren.chat.ui

import com.norneren.chat.data.Conversation

suspend fun openUserChatConversations(
    st: ShellState,
    isPlayerRole: Boolean,
    officialBookieConv: Conversation?,
): List<Conversation> =
    runCatching {
        // Same call and arguments as fetchConversationsResult; only the failure handling differs.
        fetchConversations(
            isPlayerRole = isPlayerRole,
            officialBookieConv = officialBookieConv,
        )
    }.getOrElse { st.conversations }
