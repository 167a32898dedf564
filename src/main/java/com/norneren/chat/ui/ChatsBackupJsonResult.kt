/*
 * Wraps the API's backup JSON in a Result, so exceptions arrive as failures.
 */
package com.norneren.chat.ui

import com.norneren.chat.data.Api

internal suspend fun chatsBackupJsonResult(api: Api): Result<String> =
    runCatching { api.backupJson() }
