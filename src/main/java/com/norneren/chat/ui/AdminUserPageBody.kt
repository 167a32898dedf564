/*
 * Packages the admin user page's loaded JSON data, mutable UI state, coroutine scope, API client,
 * context and navigation callbacks into one function object. A LazyListScope builder can call this
 * object directly. Invoking it hands everything to adminUserPageContent and returns that result
 * unchanged.
 */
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
    val friends: List<JSONObject>,
    val chats: List<JSONObject>,
    val user: JSONObject,
    val devices: List<JSONObject>,
    val sessions: List<JSONObject>,
    val activity: List<JSONObject>,
    val referrals: List<JSONObject>,
    val reports: List<JSONObject>,
    val stats: JSONObject,
    val pane: MutableState<UserPane>,
    val reason: MutableState<String>,
    val referredBy: JSONObject,
    val settings: JSONObject,
    val scope: CoroutineScope,
    val api: Api,
    val userId: String,
    val context: android.content.Context,
    val onBack: () -> Unit,
    val confirm: MutableState<String?>,
    val data: MutableState<JSONObject?>,
    val err: MutableState<String?>,
    val onOpenUser: (String, String) -> Unit,
    val onOpenThread: (String, String) -> Unit
) : Function1<LazyListScope, Any?> {
    override operator fun invoke(scope: LazyListScope): Any? {
        // The parameter named scope hides the CoroutineScope field of the same name, so the field
        // is read through this. The LazyListScope is passed last, after the callbacks.
        return adminUserPageContent(friends, chats, user, devices, sessions, activity, referrals, reports, stats, pane, reason, referredBy, settings, this.scope, api, userId, context, onBack, confirm, data, err, onOpenUser, onOpenThread, scope)
    }
}
