/*
 * Waits 600 ms, then stores the current wall-clock time in the refresh key.
 */
package com.norneren.chat.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun scheduleAdminInboxRefresh(adminInboxRefreshKey: MutableState<Long>) {
    delay(600)
    adminInboxRefreshKey.value = System.currentTimeMillis()
}
