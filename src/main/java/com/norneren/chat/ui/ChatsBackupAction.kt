/*
 * Builds the backup JSON on the IO dispatcher, stamps the backup time, then opens the document
 * launcher; any failure goes to InfoToast.
 */
package com.norneren.chat.ui

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.norneren.chat.data.Api
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun chatsBackupAction(
    api: Api,
    prefs: SharedPreferences,
    launcher: ManagedActivityResultLauncher<String, Uri?>,
    lastBackup: MutableState<String?>,
    pendingExport: MutableState<String?>,
    ctx: Context,
) {
    withContext(Dispatchers.IO) { chatsBackupJsonResult(api) }.onSuccess { json ->
        val now = SimpleDateFormat("MMM d, h:mm a", Locale.getDefault()).format(Date())
        prefs.edit().putString("last_backup", now).apply()
        lastBackup.value = now
        // The launcher only takes a suggested file name, so the JSON waits in pendingExport.
        pendingExport.value = json
        launcher.launch("quill-chats.json")
    }.onFailure { InfoToast(ctx, it.message ?: "Backup failed") }
}
