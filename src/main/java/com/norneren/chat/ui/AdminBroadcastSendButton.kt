/*
 * Renders a Send button that closes the confirmation, marks sending, and posts the trimmed title
 * and body off the main thread to audience "all" or "active". On success it clears both inputs and
 * reloads the audit list into history.
 */
package com.norneren.chat.ui

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.norneren.chat.data.Api
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
/** Sends an admin broadcast to the chosen audience and refreshes recent broadcast history. */
internal fun AdminBroadcastSendButton(
    scope: CoroutineScope,
    api: Api,
    context: Context,
    confirm: MutableState<Boolean>,
    sending: MutableState<Boolean>,
    scopeAll: MutableState<Boolean>,
    titleState: MutableState<String>,
    bodyState: MutableState<String>,
    history: MutableState<List<JSONObject>>
) {
    TextButton(onClick = {
        confirm.value = false
        sending.value = true
        val targetScope = if (scopeAll.value) "all" else "active"
        scope.launch {
            // runCatching turns any thrown exception into a failed Result so the coroutine
            // continues, and Unit discards the call's return value.
            val result = withContext(Dispatchers.IO) { runCatching { api.adminBroadcast(titleState.value.trim(), bodyState.value.trim(), targetScope); Unit } }
            // Cleared before the outcome check, so sending resets on both success and failure.
            sending.value = false
            if (result.isSuccess) {
                InfoToast(context, "Broadcast sent")
                titleState.value = ""
                bodyState.value = ""
                val refreshed = withContext(Dispatchers.IO) { fetchAdminAudit(api) }
                // Keeps at most the first eight BROADCAST entries, in the order the audit fetch
                // returned them.
                history.value = refreshed.filter { it.optString("action") == "BROADCAST" }.take(8)
            }
            // On failure, shows the exception message, or "Failed" when it has none.
            result.exceptionOrNull()?.let { InfoToast(context, it.message ?: "Failed") }
        }
    }) { Text("Send") }
}
