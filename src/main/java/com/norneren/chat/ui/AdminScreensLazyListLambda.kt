package com.norneren.chat.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.norneren.chat.data.Api
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Holds every captured value and, when invoked with a LazyListScope, forwards all of them to
 * adminAnalyticsContent in the same order.
 */
internal class AdminScreensLazyListLambda(
    val list0: List<Any?>,
    val list1: List<Any?>,
    val json0: JSONObject,
    val list2: List<Any?>,
    val list3: List<Any?>,
    val list4: List<Any?>,
    val list5: List<Any?>,
    val list6: List<Any?>,
    val json1: JSONObject,
    val state0: MutableState<*>,
    val state1: MutableState<*>,
    val json2: JSONObject,
    val json3: JSONObject,
    val scope: CoroutineScope,
    val api: Api,
    val text: String,
    val context: android.content.Context,
    val onRefresh: () -> Unit,
    val state2: MutableState<*>,
    val state3: MutableState<*>,
    val state4: MutableState<*>,
    val content1: (String, Int) -> Unit,
    val content2: (String, Int) -> Unit
) : Function1<LazyListScope, Any?> {
    override operator fun invoke(scope: LazyListScope): Any? {
        // `this.scope` is the captured CoroutineScope; the bare `scope` is the LazyListScope
        // parameter and goes last.
        return adminAnalyticsContent(list0, list1, json0, list2, list3, list4, list5, list6, json1, state0, state1, json2, json3, this.scope, api, text, context, onRefresh, state2, state3, state4, content1, content2, scope)
    }
}
