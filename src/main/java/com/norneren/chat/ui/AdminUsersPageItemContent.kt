/*
 * Renders the item at an index as a user row, and a click passes that item's id and username to
 * the open callback.
 */
package com.norneren.chat.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

class AdminUsersPageItemContent(
    private val items: List<JSONObject>,
    private val onOpen: (String, String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = this.items[index]
        UserRow(item) {
            // optString returns a string instead of throwing when a field is missing.
            onOpen(item.optString("id"), item.optString("username"))
        }
    }
}
