/*
 * Hands the market, session kind, staged items, uid and tok directly to
 * ChatSyncBridge.createBetSlip and returns its Result.
 */
package com.norneren.chat.ui

import com.norneren.chat.data.ChatMessage
import com.norneren.chat.data.ChatSyncBridge

suspend fun sendBetSlipRequest(
    market: MatkaMarket,
    sessionKind: String,
    items: List<StagedBetItem>,
    uid: Int,
    tok: String,
): Result<ChatMessage> = ChatSyncBridge.createBetSlip(market, sessionKind, items, uid, tok)
