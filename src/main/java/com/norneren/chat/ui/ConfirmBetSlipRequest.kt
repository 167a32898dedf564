/*
 * Sends a confirm action for one bet slip through ChatSyncBridge and returns its Result.
 */
package com.norneren.chat.ui

import com.norneren.chat.data.ChatSyncBridge

/** Confirm a bet slip. */
internal class ConfirmBetSlipRequest(
    private val slipId: Int,
) {
    suspend operator fun invoke(): Result<Boolean> =
        ChatSyncBridge.actionBetSlip(slipId, "confirm")
}
