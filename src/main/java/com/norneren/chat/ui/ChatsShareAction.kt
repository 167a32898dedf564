/*
 * Builds the backup JSON on the IO dispatcher and passes it to shareJson as quill-transfer.json,
 * or shows the error message through InfoToast.
 */
package com.norneren.chat.ui

import android.content.Context
import com.norneren.chat.data.Api
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun chatsShareAction(api: Api, ctx: Context) {
    withContext(Dispatchers.IO) { chatsShareJsonResult(api) }
        .onSuccess { shareJson(ctx, "quill-transfer.json", it) }
        .onFailure { InfoToast(ctx, it.message ?: "Failed") }
}
