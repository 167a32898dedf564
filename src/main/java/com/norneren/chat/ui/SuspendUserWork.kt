/*
 * Sends a SUSPEND_USER admin action for the given id, with a reason text naming the report's id,
 * and returns any failure as a Result.
 */
package com.norneren.chat.ui

import com.norneren.chat.data.Api
import org.json.JSONObject

class SuspendUserWork(
    private val api: Api,
    private val id: String,
    private val r: JSONObject,
) {
    suspend operator fun invoke(): Result<Unit> {
        return runCatching {
                api.adminAction("SUSPEND_USER", id, "report ${r.optString("id")}")
            }
    }
}
