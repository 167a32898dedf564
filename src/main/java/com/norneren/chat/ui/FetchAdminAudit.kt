/*
 * Loads audit entries from the result's first component; any failure yields an empty list.
 */
package com.norneren.chat.ui

import com.norneren.chat.data.Api
import org.json.JSONObject

suspend fun fetchAdminAudit(api: Api): List<JSONObject> =
    runCatching { api.adminAudit().first }.getOrDefault(emptyList())
