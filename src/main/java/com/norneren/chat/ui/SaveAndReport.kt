package com.norneren.chat.ui

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveAndReport(ctx: Context, current: MediaViewerItem) {
    // Saving runs on IO; the toast is posted to the main thread, whichever thread resumes here.
    val saved = withContext(Dispatchers.IO) { saveMedia(ctx, current) }
    InfoToast(ctx, if (saved) "Saved" else "Could not save")
}
