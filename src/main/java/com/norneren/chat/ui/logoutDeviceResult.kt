/*
 * Logs out one session by its id, returning any thrown error as a failed Result.
 */
package com.norneren.chat.ui

import com.norneren.chat.data.Api
import com.norneren.chat.data.DeviceSession

suspend fun logoutDeviceResult(api: Api, session: DeviceSession): Result<Unit> =
    runCatching { api.logoutDevice(session.id) }
