/*
 * Suspends the user tied to a report, then shows a toast and reloads the report list.
 */
package com.norneren.chat.ui


import com.norneren.chat.data.Api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

suspend fun runReportAction(
    ctx: android.content.Context,
    api: Api,
    id: String,
    r: JSONObject,
    scope: kotlinx.coroutines.CoroutineScope,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    rows: androidx.compose.runtime.MutableState<List<JSONObject>>,
) {
    // getOrThrow rethrows any failure, so the toast and reload are skipped and the exception
    // reaches the caller.
    withContext(Dispatchers.IO) { SuspendUserWork(api, id, r)().getOrThrow() }
    InfoToast(ctx, "Suspended")
    loadReports(scope, loading, api, rows)
}
