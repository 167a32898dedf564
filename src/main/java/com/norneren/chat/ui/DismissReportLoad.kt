/*
 * Dismisses one report and then reloads the report list, in that order.
 */
package com.norneren.chat.ui

import androidx.compose.runtime.MutableState
import com.norneren.chat.data.Api
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class DismissReportLoad(
    private val api: Api,
    private val r: JSONObject,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val rows: MutableState<List<JSONObject>>,
) {
    suspend operator fun invoke() {
        // The API call runs on the IO dispatcher so the calling thread is not blocked while it
        // waits.
        withContext(Dispatchers.IO) {
            // The returned Result is dropped, so the list is reloaded whether the update succeeded
            // or failed.
            DismissReportWork(api, r)()
        }
        // This runs only after withContext returns, so the reload starts once the update call has
        // finished.
        loadReports(scope, loading, api, rows)
    }
}
