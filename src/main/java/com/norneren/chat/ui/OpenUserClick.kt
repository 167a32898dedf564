/*
 * Click handler that passes a JSON user's id and fullName to onOpenUser.
 */
package com.norneren.chat.ui

import org.json.JSONObject

class OpenUserClick(
    private val user: JSONObject?,
    private val onOpenUser: (String, String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        val id = user?.optString("id").orEmpty()
        // A null user or a blank id makes the click do nothing.
        if (id.isNotBlank()) {
            onOpenUser(id, user?.optString("fullName").orEmpty())
        }
    }
}
