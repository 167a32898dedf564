/*
 * Fetches open markets; any thrown failure yields an empty list.
 */
package com.norneren.chat.ui

import com.norneren.chat.data.ChatSyncBridge

suspend fun fetchOpenMarkets(): List<MatkaMarket> =
    runCatching { ChatSyncBridge.getOpenMarkets() }
        .getOrDefault(emptyList())
