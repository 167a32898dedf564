package com.norneren.chat.ui

import com.norneren.chat.data.ChatMessage
import com.norneren.chat.data.ChatSyncBridge

/** Fetch a player's chat history with admin access. */
suspend fun syncAdminPlayerChatResult(userId: Int): Result<Pair<Double, List<ChatMessage>>> =
  runCatching { ChatSyncBridge.getChatHistory(userId, "ADMIN_TOKEN_PLACEHOLDER", true) }
