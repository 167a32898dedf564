/*
 * Deletes every listed chat on the IO dispatcher, then toasts either a fixed success text or the
 * failure message.
 */
package com.norneren.chat.ui

import android.content.Context
import com.norneren.chat.data.Api
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteConversations(
    api: Api,
    ctx: Context,
) {
    val r = withContext(Dispatchers.IO) { deleteConversationsResult(api) }
    if (r.isSuccess) {
        InfoToast(ctx, "Chats deleted")
    }
    r.exceptionOrNull()?.let { InfoToast(ctx, it.message ?: "Failed") }
}
