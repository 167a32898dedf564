package com.norneren.chat.ui

import com.norneren.chat.data.Api
import com.norneren.chat.data.UserSettings

/**
 * Loads the user settings. Errors are returned as a failed Result.
 */
suspend fun loadUserSettings(api: Api): Result<UserSettings> = runCatching { api.userSettings() }
