package com.norneren.chat.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

// Renders the "Saved" pill of the chat filter bar.
internal class ChatFilterSavedItem(internal val onSavedMessages: () -> Unit) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) {
        // Skips when the masked flags equal 16 and the composer is skipping. scope is never read.
        if (changed and 0x11 == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(1812590978, changed, -1, "com.norneren.chat.ui.ChatFilterChips.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ChatList.kt:450)")
            }
            // The Saved pill is always shown unselected, and tapping it only calls
            // onSavedMessages.
            FilterPill("Saved", false, onSavedMessages, composer, 54)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
