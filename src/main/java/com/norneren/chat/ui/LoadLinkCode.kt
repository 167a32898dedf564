/*
 * Fetches a link code on the IO dispatcher, then publishes the code and QR bitmap into Compose
 * state or toasts the error.
 */
package com.norneren.chat.ui

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.norneren.chat.data.Api
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadLinkCode(
    api: Api,
    linkCode: MutableState<String?>,
    linkBmp: MutableState<Bitmap?>,
    ctx: Context,
) {
    // The callbacks run after withContext returns, so the state writes happen on the caller's
    // dispatcher; on failure both states keep their previous values.
    withContext(Dispatchers.IO) { createLinkCodeResult(api) }
        .onSuccess { (code, bmp) ->
            linkCode.value = code
            linkBmp.value = bmp
        }.onFailure { InfoToast(ctx, it.message ?: "Could not create link code") }
}
