/*
 * Loads a conversation's messages through the admin API and returns an empty JSON object on any
 * failure.
 */
package com.norneren.chat.ui

import com.norneren.chat.data.Api
import org.json.JSONObject

internal suspend fun fetchAdminMessages(api: Api, conversationId: String): JSONObject =
    try { api.adminViewMessages(conversationId) } catch (_: Throwable) { JSONObject() }
