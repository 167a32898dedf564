/*
 * Draws the Unread filter chip, showing totalUnread as its count and selecting UNREAD in the
 * shared activeFilter state on click.
 */
package com.norneren.chat.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.norneren.chat.ui.theme.brandGreen

/** Filter chip: Unread. */
internal class FilterUnreadChipItem(
    private val totalUnread: Int,
    private val activeFilter: MutableState<InboxFilter>
) {
    @Composable
    internal fun LazyItemScope.Content() {
        // totalUnread is fixed at construction, so a new count needs a new instance of this class.
        FilterChipPill(
            label = "\uD83D\uDCAC Unread",
            count = totalUnread,
            color = brandGreen,
//                ↑ Brand green chip
            isActive = activeFilter.value == InboxFilter.UNREAD,
            onClick = { activeFilter.value = InboxFilter.UNREAD }
//                ↑ Show only unread players
        )
    }
}
