/*
 * Fetches admin user detail JSON by passing userId straight to Api.
 */
package com.norneren.chat.ui

import com.norneren.chat.data.Api

import org.json.JSONObject

internal suspend fun loadUserDetail(api: Api, userId: String): JSONObject? = api.adminUserDetail(userId)
