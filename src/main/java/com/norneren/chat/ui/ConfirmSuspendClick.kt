/*
 * Click handler that stores the clicked report JSON in the shared confirmSuspend state, replacing
 * any earlier value.
 */
package com.norneren.chat.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

class ConfirmSuspendClick(
    private val r: JSONObject,
    private val confirmSuspend: MutableState<JSONObject?>,
) : () -> Unit {
    override fun invoke() {
        confirmSuspend.value = r
    }
}
