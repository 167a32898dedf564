/*
 * Starts a backup export by fetching the JSON on the IO dispatcher. On success, it stores the JSON
 * in the pending state and then opens the save launcher with a suggested file name. On failure, it
 * shows a toast with the error message.
 */
package com.norneren.chat.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.norneren.chat.data.Api
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Fetches the backup JSON, keeps it pending and launches the save launcher for it.
suspend fun runBackup(
    api: Api,
    launcher: ManagedActivityResultLauncher<String, Uri>,
    pending: MutableState<String?>,
    context: Context,
) {
    val res = withContext(Dispatchers.IO) { fetchBackupJson(api) }
    res.onSuccess { json ->
        setPendingBackup(pending, json)
        // This runs after the JSON has been stored, so the pending state already holds it when the
        // save result comes back.
        launcher.launch("chat-backup.json")
    }
    val backupError = res.exceptionOrNull()
    if (backupError != null) {
        InfoToast(context, backupError.message ?: "Backup failed")
    }
}
