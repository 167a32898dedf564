/*
 * Fetches one page of admin users along with the total count. Any Throwable gives an empty list
 * and a total of 0.
 */
package com.norneren.chat.ui

import com.norneren.chat.data.Api
import org.json.JSONObject

fun adminUsersPageResult(api: Api, q: String, status: String, role: String, page: Int): Pair<List<JSONObject>, Int> {
    return try {
        api.adminUsers(q, status, role, page)
    } catch (e: Throwable) {
        Pair(emptyList<JSONObject>(), 0)
    }
}
