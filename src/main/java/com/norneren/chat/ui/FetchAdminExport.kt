/*
 * Fetches the CSV export for kind, with any failure kept in the Result.
 */
package com.norneren.chat.ui

import com.norneren.chat.data.Api

suspend fun fetchAdminExport(api: Api, kind: String): Result<String> =
    runCatching { api.adminExportCsv(kind) }
