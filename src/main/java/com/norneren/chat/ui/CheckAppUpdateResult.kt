package com.norneren.chat.ui

import com.norneren.chat.BuildConfig
import com.norneren.chat.data.Api
import com.norneren.chat.data.AppUpdateInfo

/**
 * Checks for an app update for this build's version code; any thrown error ends up in
 * [Result.failure].
 */
internal suspend fun checkAppUpdateResult(api: Api): Result<AppUpdateInfo> =
    runCatching { api.checkAppUpdate(BuildConfig.VERSION_CODE) }
