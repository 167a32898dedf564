/*
 * Marks a player's admin conversation read through the sync bridge, keyed by its userId.
 */
package com.norneren.chat.ui

import com.norneren.chat.data.AdminConversation
import com.norneren.chat.data.ChatSyncBridge

fun markPlayerConversationRead(playerConv: AdminConversation) {
    ChatSyncBridge.markConversationRead(playerConv.userId)
}
