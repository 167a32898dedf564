/*
 * Sends backup JSON to be restored and turns any thrown exception into a failed Result.
 */
package com.norneren.chat.ui

import com.norneren.chat.data.Api

fun restoreFromJson(api: Api, json: String): Result<Unit> =
    runCatching { api.restoreBackup(json) }
