package com.norneren.chat.ui

import com.norneren.chat.data.ChatMessage
import com.norneren.chat.data.ChatSyncBridge

/** Fetch the user's chat history from the bookie backend. */
suspend fun syncBookieChatResult(uid: Int, tok: String): Result<Pair<Double, List<ChatMessage>>> =
  runCatching { ChatSyncBridge.getChatHistory(uid, tok) }
