/*
 * Deletes a story by its id; a thrown error becomes a failed Result instead of escaping.
 */
package com.norneren.chat.ui

import com.norneren.chat.data.Api

import org.json.JSONObject

fun deleteStory(api: Api, s: JSONObject): Result<Unit> = runCatching {
        api.adminDeleteStory(s.optString("id"))
}
