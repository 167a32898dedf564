/*
 * Fetches admin stories, returning an empty list when the call throws anything.
 */
package com.norneren.chat.ui

import com.norneren.chat.data.Api
import org.json.JSONObject

internal suspend fun loadAdminStories(api: Api): List<JSONObject> {
    return try {
        api.adminStories()
    } catch (_: Throwable) {
        emptyList()
    }
}
