package com.norneren.chat.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import com.norneren.chat.Session

/**
 * Shows a toast on failure and returns "", which callers treat as failure.
 */
suspend fun createGroupSafely(session: Session, title: String, ids: List<String>, context: Context): String =
    runCatching { session.api.createGroup(title, ids) }
        // Called off the main thread (IO), so the toast is posted to the main looper.
        .onFailure { Handler(Looper.getMainLooper()).post { Toast.makeText(context, it.message ?: "Could not create group", Toast.LENGTH_SHORT).show() } }
        .getOrDefault("")
