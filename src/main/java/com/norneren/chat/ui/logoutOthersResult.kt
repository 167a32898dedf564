package com.norneren.chat.ui

import com.norneren.chat.data.Api
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Logs out all other devices, off the main thread. */
suspend fun logoutOthersResult(api: Api): Result<Unit> = withContext(Dispatchers.IO) { logoutOtherDevicesResult(api) }
