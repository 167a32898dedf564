package com.norneren.chat.ui

import com.norneren.chat.data.Api
import com.norneren.chat.data.User

// Returns null when the saved credentials no longer authenticate.
internal suspend fun validateAccount(api: Api): User? = try { api.me() } catch (_: Throwable) { null }
