/*
 * Fetches admin reports, returning an empty list if the call throws.
 */
package com.norneren.chat.ui

import com.norneren.chat.data.Api

import org.json.JSONObject

fun fetchAdminReports(api: Api): List<JSONObject> = runCatching { api.adminReports().first }.getOrDefault(emptyList())
