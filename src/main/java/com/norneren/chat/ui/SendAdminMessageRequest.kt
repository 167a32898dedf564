/*
 * Passes an admin message for targetUserId straight to ChatSyncBridge and returns its Result.
 */
package com.norneren.chat.ui

import com.norneren.chat.data.ChatMessage
import com.norneren.chat.data.ChatSyncBridge

suspend fun sendAdminMessageRequest(targetUserId: Int, text: String): Result<ChatMessage> =
    ChatSyncBridge.sendAdminMessage(targetUserId, text)
