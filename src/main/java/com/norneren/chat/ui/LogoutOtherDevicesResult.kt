package com.norneren.chat.ui

import com.norneren.chat.data.Api

/** Logs out all other devices. */
fun logoutOtherDevicesResult(api: Api): Result<Unit> = runCatching { api.logoutOtherDevices() }
