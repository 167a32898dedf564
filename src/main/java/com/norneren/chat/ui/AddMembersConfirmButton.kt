/*
 * Bridges the picker's selection and visibility state to a Compose button; the caller owns all
 * three state values, and calling the instance inside a composition draws the button.
 */
package com.norneren.chat.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Confirm button in GroupInfoScreen: hands the selected members over, hides the picker and clears the selection.
internal class AddMembersConfirmButton(
    private val onAddMembers: (List<String>) -> Unit,
    private val addSelected: MutableState<Set<String>>,
    private val showAddMembers: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // The selection is copied to a list before it is cleared, so onAddMembers still gets the
        // members. Because enabled reads addSelected, an empty set disables the button and it
        // recomposes when the set changes.
        TextButton(
            onClick = {
                onAddMembers(addSelected.value.toList())
                showAddMembers.value = false
                addSelected.value = emptySet()
            },
            enabled = addSelected.value.isNotEmpty(),
            content = { Text("Add") },
        )
    }
}
