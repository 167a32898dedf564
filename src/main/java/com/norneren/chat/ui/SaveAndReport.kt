package com.norneren.chat.ui

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveAndReport(ctx: Context, current: MediaViewerItem) {
    // Saving runs on IO; the toast then shows back on the caller's dispatcher.
    val saved = withContext(Dispatchers.IO) { saveMedia(ctx, current) }
    Toast.makeText(ctx, if (saved) "Saved" else "Could not save", Toast.LENGTH_SHORT).show()
}
