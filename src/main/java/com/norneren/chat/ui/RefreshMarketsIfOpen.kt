/*
 * Calls onRefreshMarkets only when matkaDrawerOpen is true and markets is empty. A null callback
 * is skipped.
 */
package com.norneren.chat.ui

import androidx.compose.runtime.MutableState

internal fun refreshMarketsIfOpen(
    markets: List<MatkaMarket>,
    onRefreshMarkets: (() -> Unit)?,
    matkaDrawerOpen: MutableState<Boolean>,
) {
    if (matkaDrawerOpen.value && markets.isEmpty()) onRefreshMarkets?.invoke()
}
