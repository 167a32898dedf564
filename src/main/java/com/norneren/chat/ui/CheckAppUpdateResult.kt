package com.norneren.chat.ui

import com.norneren.chat.data.Api
import com.norneren.chat.data.AppUpdateInfo

/**
 * Checks for an app update for version code 115; any thrown error ends up in
 * [Result.failure].
 */
internal suspend fun checkAppUpdateResult(api: Api): Result<AppUpdateInfo> =
    runCatching { api.checkAppUpdate(115) }
