/*
 * A callback that opens the group's thread, titled "Group" when the title is missing or blank.
 */
package com.norneren.chat.ui

import org.json.JSONObject

internal class AdminGroupOpenAction(
    private val onOpenThread: (String, String) -> Unit,
    private val g: JSONObject
) : () -> Unit {
    override fun invoke() {
        onOpenThread(g.optString("id"), g.optString("title").ifBlank { "Group" })
    }
}
