package com.norneren.chat.ui

import androidx.compose.runtime.Composable

// Fills in defaults for optional inputs and passes everything on to MatkaDrawer.
@Composable
fun SmartMatkaDrawer(
    list: List<MatkaMarket> = emptyList(),
    market: MatkaMarket? = null,
    onMarketSelected: (MatkaMarket) -> Unit = {},
    balance: Double? = null,
    message: String? = null,
    onDismiss: (() -> Unit)? = null,
    onSendSlip: (MatkaMarket, String, List<StagedBetItem>) -> Unit,
    onRefresh: () -> Unit = {}
) {
    // Arguments are passed by position, so this order must match MatkaDrawer's parameter order
    // exactly.
    MatkaDrawer(list, market, onMarketSelected, balance, message, onDismiss, onSendSlip, onRefresh)
}
