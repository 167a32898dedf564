/*
 * Draws the Pending Bets filter chip; clicking it writes PENDING_BETS into the activeFilter state
 * shared with the other filter chips.
 */
package com.norneren.chat.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

/** Filter chip: Pending Bets. */
internal class FilterPendingBetsChipItem(
    private val totalPendingBets: Int,
    private val activeFilter: MutableState<InboxFilter>
) {
    @Composable
    internal fun LazyItemScope.Content() {
        // Reading activeFilter.value here makes the chip recompose and lose its highlight when
        // another chip writes a different filter.
        FilterChipPill(
            label = "\u23f3 Pending Bets",
            count = totalPendingBets,
            color = Color(0xFFD97706),
//                ↑ Amber
            isActive = activeFilter.value == InboxFilter.PENDING_BETS,
            onClick = { activeFilter.value = InboxFilter.PENDING_BETS }
//                ↑ Show only players with pending bets
        )
    }
}
