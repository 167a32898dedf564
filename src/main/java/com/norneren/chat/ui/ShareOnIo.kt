/*
 * Runs the media share on the IO dispatcher and suspends until it returns.
 */
package com.norneren.chat.ui

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun shareOnIo(ctx: Context, current: MediaViewerItem) {
    withContext(Dispatchers.IO) { shareMedia(ctx, current) }
}
