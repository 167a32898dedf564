/*
 * Rejects a bet slip via ChatSyncBridge, sending a fixed message.
 */
package com.norneren.chat.ui

import com.norneren.chat.data.ChatSyncBridge

suspend fun rejectBetSlip(slipId: Int): Result<Boolean> =
    ChatSyncBridge.actionBetSlip(slipId, "reject", "Rejected by Bookie")
