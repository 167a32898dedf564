/*
 * A click handler that passes the user JSON's id and fullName to onOpen.
 */
package com.norneren.chat.ui

import org.json.JSONObject

internal class UserOpenClick(
    private val onOpen: (String, String) -> Unit,
    private val u: JSONObject,
) : () -> Unit {
    override fun invoke() {
        // optString returns an empty string for keys that are missing.
        onOpen(u.optString("id"), u.optString("fullName"))
    }
}
