/*
 * Archives all conversations on the IO dispatcher, then reports the outcome with InfoToast, using
 * "Failed" when the exception carries no message.
 */
package com.norneren.chat.ui

import android.content.Context
import com.norneren.chat.data.Api
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun chatsArchiveAction(api: Api, ctx: Context) {
    withContext(Dispatchers.IO) { chatsArchiveResult(api) }
        .onSuccess { InfoToast(ctx, "All chats archived") }
        .onFailure { InfoToast(ctx, it.message ?: "Failed") }
}
