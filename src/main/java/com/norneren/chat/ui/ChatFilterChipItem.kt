/*
 * Looks up the chip at index and draws it as a pill that calls onFilter with its filter.
 */
package com.norneren.chat.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// Renders one filter chip of the chat filter bar.
@Composable
internal fun ChatFilterChipItem(chips: List<Pair<ListFilter, String>>, selectedFilter: ListFilter, selectedFolderId: String?, onFilter: (ListFilter) -> Unit, index: Int) {
    val (filter, label) = chips[index]
    // A chip shows selected only while no folder is selected.
    val selected = selectedFilter == filter && (selectedFolderId == null)
    val onPillClick = remember(onFilter, filter) { { onFilter(filter) } }
    FilterPill(label, selected, onPillClick)
}
