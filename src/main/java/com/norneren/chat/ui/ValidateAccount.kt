package com.norneren.chat.ui

import com.norneren.chat.data.Api
import com.norneren.chat.data.ApiException
import com.norneren.chat.data.User

// Returns null when the saved credentials no longer authenticate; any other failure (offline, a
// timeout, cancellation) is thrown.
internal suspend fun validateAccount(api: Api): User? = try { api.me() } catch (e: ApiException) { if (e.code == 401) null else throw e }
