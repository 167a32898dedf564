package com.norneren.chat.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.Pair

// Renders one filter chip of the chat filter bar.
internal class ChatFilterChipItem(internal val chips: List<Pair<ListFilter, String>>, internal val selectedFilter: ListFilter, internal val selectedFolderId: String?, internal val onFilter: (ListFilter) -> Unit) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        var dirty = changed
        // Only index is checked. scope is never read, so its bits stay as passed in.
        if (changed and 0x30 == 0) dirty = dirty or (if (composer.changed(index)) {
            32
        } else {
            16
        })
        // Skips when the masked flags equal 144, which includes index's unchanged mark 16, and the
        // composer is skipping.
        if (dirty and 0x91 == 144 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(813844427, dirty, -1, "com.norneren.chat.ui.ChatFilterChips.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ChatList.kt:445)")
            }
            val (filter, label) = chips[index]
            // A chip shows as selected only while no folder is chosen, so a chosen folder hides
            // the filter highlight.
            val selected = selectedFilter == filter && (selectedFolderId == null)
            composer.startReplaceGroup(48020606)
            // The click is rebuilt only when onFilter or filter changes.
            val invalid = composer.changed(onFilter) or composer.changed(filter)
            var onClick = composer.rememberedValue()
            if (invalid || onClick === Composer.Empty) {
                onClick = { onFilter(filter) }
                composer.updateRememberedValue(onClick)
            }
            val onPillClick = onClick as () -> Unit
            composer.endReplaceGroup()
            FilterPill(label, selected, onPillClick, composer, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
