/*
 * Fetches the same backup JSON as the backup action but records no timestamp, then opens the
 * document launcher with an export file name.
 */
package com.norneren.chat.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.norneren.chat.data.Api
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun chatsExportAction(
    api: Api,
    launcher: ManagedActivityResultLauncher<String, Uri?>,
    pendingExport: MutableState<String?>,
    ctx: Context,
) {
    withContext(Dispatchers.IO) { chatsExportJsonResult(api) }.onSuccess { json ->
        pendingExport.value = json
        launcher.launch("quill-export.json")
    }.onFailure { InfoToast(ctx, it.message ?: "Export failed") }
}
