package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.AppUpdateInfo

/**
 * Returns the [AppUpdateInfo] for version code 115, or null if the check fails.
 */
internal suspend fun fetchAppUpdateInfo(session: Session): AppUpdateInfo? =
    runCatching { session.api.checkAppUpdate(115) }.getOrNull()
