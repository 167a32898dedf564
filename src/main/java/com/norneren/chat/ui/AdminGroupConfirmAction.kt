/*
 * A no-argument callback that puts its group JSON into confirmId for readers of that state.
 */
package com.norneren.chat.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class AdminGroupConfirmAction(
    private val g: JSONObject,
    private val confirmId: MutableState<JSONObject?>
) : () -> Unit {
    override fun invoke() {
        confirmId.value = g
    }
}
