/*
 * Shows a Delete button that deletes group g through api on the IO dispatcher, then shows a toast
 * with the result. On success it calls loadAdminGroups with rows.
 */
package com.norneren.chat.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

@androidx.compose.runtime.Composable
internal fun AdminConfirmButton(
    api: com.norneren.chat.data.Api,
    g: JSONObject,
    scope: kotlinx.coroutines.CoroutineScope,
    ctx: android.content.Context,
    confirmDel: androidx.compose.runtime.MutableState<JSONObject?>,
    rows: androidx.compose.runtime.MutableState<List<JSONObject>>,
) {
    TextButton(
        onClick = {
            val id = g.optString("id")
            confirmDel.value = null
            scope.launch {
                withContext(Dispatchers.IO) {
                    // runCatching turns any thrown exception into a Result, which is handled after
                    // withContext returns to the scope's dispatcher.
                    runCatching { api.adminDeleteGroup(id) }
                }.onSuccess {
                    InfoToast(ctx, "Deleted")
                    loadAdminGroups(scope, api, rows)
                }.onFailure {
                    // Shows "Failed" when the exception carries no message.
                    InfoToast(ctx, it.message ?: "Failed")
                }
            }
        },
    ) {
        Text("Delete")
    }
}
