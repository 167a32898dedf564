/*
 * Passes the text, uid and tok straight to ChatSyncBridge.sendDirectMessage and returns its
 * Result.
 */
package com.norneren.chat.ui

import com.norneren.chat.data.ChatMessage
import com.norneren.chat.data.ChatSyncBridge

suspend fun sendDirectMessageRequest(text: String, uid: Int, tok: String): Result<ChatMessage> =
    ChatSyncBridge.sendDirectMessage(text, uid, tok)
