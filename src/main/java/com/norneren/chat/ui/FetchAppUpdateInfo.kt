package com.norneren.chat.ui

import com.norneren.chat.BuildConfig
import com.norneren.chat.Session
import com.norneren.chat.data.AppUpdateInfo

/**
 * Returns the [AppUpdateInfo] for this build's version code, or null if the check fails.
 */
internal suspend fun fetchAppUpdateInfo(session: Session): AppUpdateInfo? =
    runCatching { session.api.checkAppUpdate(BuildConfig.VERSION_CODE) }.getOrNull()
