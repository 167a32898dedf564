package com.norneren.chat.ui

import com.norneren.chat.data.Api
import com.norneren.chat.data.Notif

/**
 * Loads the notifications list. Errors are returned as a failed Result.
 */
suspend fun loadNotifications(api: Api): Result<List<Notif>> = runCatching { api.notifications() }
