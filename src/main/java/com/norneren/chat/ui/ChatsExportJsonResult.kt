/*
 * Turns the backup JSON call into a Result, so exceptions become failures instead of propagating.
 */
package com.norneren.chat.ui

import com.norneren.chat.data.Api

internal suspend fun chatsExportJsonResult(api: Api): Result<String> =
    runCatching { api.backupJson() }
