package com.norneren.chat.ui

import androidx.compose.runtime.Composable

// Renders the "Saved" pill of the chat filter bar.
@Composable
internal fun ChatFilterSavedItem(onSavedMessages: () -> Unit) {
    // The Saved pill is always shown unselected, and tapping it only calls
    // onSavedMessages.
    FilterPill("Saved", false, onSavedMessages)
}
