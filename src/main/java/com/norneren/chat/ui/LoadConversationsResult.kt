package com.norneren.chat.ui

import com.norneren.chat.data.AdminConversation
import com.norneren.chat.data.ChatSyncBridge

/** Loads the admin conversations, capturing any failure in the result. */
internal fun loadConversationsResult(): Result<List<AdminConversation>> = runCatching {
    // Any exception thrown here becomes Result.failure instead of reaching the caller.
    ChatSyncBridge.getConversations()
}
