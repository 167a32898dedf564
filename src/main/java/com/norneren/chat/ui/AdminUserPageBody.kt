package com.norneren.chat.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.norneren.chat.data.Api
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Holds every captured value and, when invoked with a LazyListScope, forwards all of them to
 * adminUserPageContent in the same order.
 */
internal class AdminUserPageBody(
    val list0: List<JSONObject>,
    val list1: List<JSONObject>,
    val json0: JSONObject,
    val list2: List<JSONObject>,
    val list3: List<JSONObject>,
    val list4: List<JSONObject>,
    val list5: List<JSONObject>,
    val list6: List<JSONObject>,
    val json1: JSONObject,
    val state0: MutableState<UserPane>,
    val state1: MutableState<String>,
    val json2: JSONObject,
    val json3: JSONObject,
    val scope: CoroutineScope,
    val api: Api,
    val text: String,
    val context: android.content.Context,
    val onRefresh: () -> Unit,
    val state2: MutableState<String?>,
    val state3: MutableState<JSONObject?>,
    val state4: MutableState<String?>,
    val content1: (String, String) -> Unit,
    val content2: (String, String) -> Unit
) : Function1<LazyListScope, Any?> {
    override operator fun invoke(scope: LazyListScope): Any? {
        // `this.scope` is the captured CoroutineScope; the bare `scope` is the LazyListScope
        // parameter and goes last.
        return adminUserPageContent(list0, list1, json0, list2, list3, list4, list5, list6, json1, state0, state1, json2, json3, this.scope, api, text, context, onRefresh, state2, state3, state4, content1, content2, scope)
    }
}
