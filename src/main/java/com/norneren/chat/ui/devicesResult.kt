/*
 * Fetches the device session list, turning any thrown error into a failed Result.
 */
package com.norneren.chat.ui

import com.norneren.chat.data.Api
import com.norneren.chat.data.DeviceSession

suspend fun devicesResult(api: Api): Result<List<DeviceSession>> = runCatching { api.devices() }
