/*
 * Loads admin analytics, returning null instead of throwing when the call fails.
 */
package com.norneren.chat.ui

import com.norneren.chat.data.Api
import org.json.JSONObject

suspend fun fetchAdminAnalytics(api: Api): JSONObject? =
    runCatching { api.adminAnalytics() }.getOrNull()
