/*
 * Restores a backup from a picked file. The file text is read on the caller's dispatcher, and only
 * the restore call moves to the IO dispatcher. Because a Result is either a success or a failure,
 * exactly one toast appears.
 */
package com.norneren.chat.ui

import android.content.Context
import android.net.Uri
import com.norneren.chat.data.Api
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Reads the picked file, restores the backup from it, and shows the result.
suspend fun restoreFromUri(context: Context, uri: Uri, api: Api) {
    // If the stream cannot be opened, the null chain yields an empty string, and that string is
    // still passed to the restore call.
    val json = context.contentResolver.openInputStream(uri)
        ?.bufferedReader()
        ?.use { it.readText() }
        .orEmpty()
    val res = withContext(Dispatchers.IO) { restoreFromJson(api, json) }
    if (res.isSuccess) {
        InfoToast(context, "Backup restored")
    }
    val restoreError = res.exceptionOrNull()
    if (restoreError != null) {
        InfoToast(context, restoreError.message ?: "Restore failed")
    }
}
