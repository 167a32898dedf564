/*
 * Sets the report's status to RESOLVED through the API, returning any thrown exception as a failed
 * Result instead of throwing it.
 */
package com.norneren.chat.ui

import com.norneren.chat.data.Api
import org.json.JSONObject

class ResolveReportWork(
    private val api: Api,
    private val r: JSONObject,
) {
    suspend operator fun invoke(): Result<Unit> {
        return runCatching {
                api.adminSetReport(r.optString("id"), "RESOLVED")
            }
    }
}
