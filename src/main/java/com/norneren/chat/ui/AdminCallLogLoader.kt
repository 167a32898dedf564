package com.norneren.chat.ui

import com.norneren.chat.data.Api
import org.json.JSONObject

/** Loads the admin platform call log, falling back to an empty list on failure. */
internal fun loadAdminCallLog(api: Api): List<JSONObject> = runCatching { api.adminPlatformCalls() }.getOrDefault(emptyList())
