/*
 * Runs the message-deletion sweep off the main thread and reports its outcome with a single toast.
 */
package com.norneren.chat.ui

import android.content.Context
import com.norneren.chat.data.Api
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun clearChatMessages(
    api: Api,
    ctx: Context,
) {
    val r = withContext(Dispatchers.IO) { deleteChatMessagesResult(api) }
    if (r.isSuccess) {
        InfoToast(ctx, "Messages cleared from chats you sent")
    }
    // Only a failed Result carries an exception, and a null message falls back to "Failed".
    r.exceptionOrNull()?.let { InfoToast(ctx, it.message ?: "Failed") }
}
