/*
 * Fetches the backup JSON and turns any thrown exception into a failed Result.
 */
package com.norneren.chat.ui

import com.norneren.chat.data.Api

fun fetchBackupJson(api: Api): Result<String> = runCatching { api.backupJson() }
