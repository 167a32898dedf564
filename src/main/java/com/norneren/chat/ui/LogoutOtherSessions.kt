/*
 * Logs out every other session on the IO dispatcher, then resets busy through setDevicesBusy on
 * either outcome. Success shows a toast and reloads the device list; failure shows the error
 * instead.
 */
package com.norneren.chat.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.norneren.chat.data.Api
import com.norneren.chat.data.DeviceSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun logoutOtherSessions(
    api: Api,
    busy: MutableState<String?>,
    ctx: Context,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    devices: MutableState<List<DeviceSession>>,
) {
    val result = withContext(Dispatchers.IO) { logoutOtherDevicesResult(api) }
    setDevicesBusy(busy, null)
    if (result.isSuccess) {
        InfoToast(ctx, "Logged out other sessions")
        reloadDevices(scope, loading, api, devices, ctx)
    }
    // exceptionOrNull is null on success, so only one toast path runs; a failure without a message
    // falls back to "Logout failed".
    result.exceptionOrNull()?.let { e -> InfoToast(ctx, e.message ?: "Logout failed") }
}
