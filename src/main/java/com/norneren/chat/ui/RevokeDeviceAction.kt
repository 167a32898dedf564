/*
 * Wraps a REVOKE_DEVICE admin action as a no-argument callback, passing the device id as deviceId
 * and "Device revoked" as the done text; all shared state goes unchanged to
 * adminUserPageRunAction.
 */
package com.norneren.chat.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.norneren.chat.data.Api
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class RevokeDeviceAction(private val dev: JSONObject, private val scope: CoroutineScope, private val api: Api, private val userId: String, private val reason: MutableState<String>, private val ctx: Context, private val onBack: () -> Unit, private val confirm: MutableState<String?>, private val data: MutableState<JSONObject?>, private val err: MutableState<String?>) : Function0<Unit> {
    /**
     * The id is read from dev on each call, and optString turns a missing id into an empty string.
     */
    override fun invoke() {
        adminUserPageRunAction(scope = scope, api = api, userId = userId, reason = reason, ctx = ctx, onBack = onBack, confirm = confirm, data = data, err = err, kind = "REVOKE_DEVICE", done = "Device revoked", payload = JSONObject().put("deviceId", dev.optString("id")))
    }
}
