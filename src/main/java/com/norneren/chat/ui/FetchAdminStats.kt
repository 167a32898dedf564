/*
 * Fetches admin stats, with any failure kept in the Result, not thrown.
 */
package com.norneren.chat.ui

import com.norneren.chat.data.Api
import org.json.JSONObject

suspend fun fetchAdminStats(api: Api): Result<JSONObject> =
    runCatching { api.adminStats() }
