/*
 * Click handler for resolving a report that hands the work to ResolveReportLoad in a new
 * coroutine.
 */
package com.norneren.chat.ui

import androidx.compose.runtime.MutableState
import com.norneren.chat.data.Api
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class ResolveReportClick(
    private val scope: CoroutineScope,
    private val api: Api,
    private val r: JSONObject,
    private val loading: MutableState<Boolean>,
    private val rows: MutableState<List<JSONObject>>,
) : () -> Unit {
    override fun invoke() {
        // launch returns at once, so the click never waits, and each click starts its own
        // coroutine.
        scope.launch { ResolveReportLoad(api, r, scope, loading, rows)() }
    }
}
