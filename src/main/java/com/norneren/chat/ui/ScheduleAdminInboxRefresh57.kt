package com.norneren.chat.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun scheduleAdminInboxRefresh57(adminInboxRefreshKey: MutableState<Long>) {
    delay(600)
    adminInboxRefreshKey.value = System.currentTimeMillis()
}
