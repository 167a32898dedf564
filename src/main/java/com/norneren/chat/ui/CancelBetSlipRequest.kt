package com.norneren.chat.ui

import com.norneren.chat.data.ChatSyncBridge

/** Cancel a bet slip with a refund note. */
internal class CancelBetSlipRequest(
    private val slipId: Int,
) {
    /**
     * The fixed note text is sent along with the cancel action.
     */
    suspend operator fun invoke(): Result<Boolean> =
        ChatSyncBridge.actionBetSlip(slipId, "cancel", "Cancelled & Refunded by Bookie")
}
