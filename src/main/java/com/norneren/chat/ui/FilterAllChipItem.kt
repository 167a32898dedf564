package com.norneren.chat.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.norneren.chat.data.AdminConversation

/** Filter chip: All. */
internal class FilterAllChipItem(
    private val conversations: MutableState<List<AdminConversation>>,
    private val activeFilter: MutableState<InboxFilter>
) {
    @Composable
    internal fun LazyItemScope.Content() {
        // Reading both states here means a change to either one recomposes this chip. The count
        // covers every conversation, whatever filter is active.
        FilterChipPill(
            label = "All (${conversations.value.size})",
//                ↑ Total number of conversations, e.g. "All (5)"
            isActive = activeFilter.value == InboxFilter.ALL,
//                ↑ Is All the currently selected chip?
            onClick = { activeFilter.value = InboxFilter.ALL }
//                ↑ Change filter to ALL → show everyone!
        )
    }
}
