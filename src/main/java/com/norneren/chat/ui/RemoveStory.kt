package com.norneren.chat.ui

import android.widget.Toast

import com.norneren.chat.data.Api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

suspend fun removeStory(
    ctx: android.content.Context,
    scope: kotlinx.coroutines.CoroutineScope,
    api: Api,
    s: JSONObject,
    rows: androidx.compose.runtime.MutableState<List<JSONObject>>,
) {
    // The delete runs off the main thread; the toasts run after resuming in the caller's context.
    val r = withContext(Dispatchers.IO) { deleteStory(api, s) }
    if (r.isSuccess) { Toast.makeText(ctx, "Removed", Toast.LENGTH_SHORT).show(); loadAdminStories(scope, api, rows) }
    // On failure the list is not reloaded; "Failed" is shown when the exception has no message.
    r.exceptionOrNull()?.let {
        Toast.makeText(ctx, it.message ?: "Failed", Toast.LENGTH_SHORT).show()
    }
}
