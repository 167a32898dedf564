package com.norneren.chat.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class DeleteStoryMenuItem(
    private val menu: MutableState<Boolean>,
    private val confirmDelete: MutableState<Boolean>
) {
    /**
     * Dropdown item that starts the delete flow for the current story.
     */
    @Suppress("UNUSED_PARAMETER")
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Remembered click handler: closes the menu and opens the delete confirmation.
        // The handler is built only on first composition and then reused, because it captures only
        // the two state holders.
        val onClick = remember {
            // The menu is closed before the delete confirmation is shown, so both are never open
            // together.
            {
                setMenuOpen(menu, false)
                setConfirmDeleteOpen(confirmDelete, true)
            }
        }
        DropdownMenuItem(text = { Text("Delete story") }, onClick = onClick)
    }
}
