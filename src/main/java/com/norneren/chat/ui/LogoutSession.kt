/*
 * Logs out one session on the IO dispatcher and resets busy through setDevicesBusy on either
 * outcome. It then toasts success and reloads the device list, or toasts the failure message.
 */
package com.norneren.chat.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.norneren.chat.data.Api
import com.norneren.chat.data.DeviceSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun logoutSession(
    api: Api,
    session: DeviceSession,
    busy: MutableState<String?>,
    ctx: Context,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    devices: MutableState<List<DeviceSession>>,
) {
    // The whole session is passed, and logoutDeviceResult sends only its id.
    val result = withContext(Dispatchers.IO) { logoutDeviceResult(api, session) }
    setDevicesBusy(busy, null)
    if (result.isSuccess) {
        InfoToast(ctx, "Session logged out")
        reloadDevices(scope, loading, api, devices, ctx)
    }
    // Runs only on failure, and a null message falls back to "Logout failed".
    result.exceptionOrNull()?.let { e -> InfoToast(ctx, e.message ?: "Logout failed") }
}
