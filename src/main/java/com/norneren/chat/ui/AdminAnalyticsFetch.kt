package com.norneren.chat.ui

import com.norneren.chat.data.Api
import org.json.JSONObject

/**
 * Any exception from adminAnalytics propagates to the caller.
 */
internal suspend fun fetchAdminAnalytics(api: Api): JSONObject = api.adminAnalytics()
