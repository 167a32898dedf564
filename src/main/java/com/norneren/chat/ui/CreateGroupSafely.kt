package com.norneren.chat.ui

import android.content.Context

import com.norneren.chat.Session

/**
 * Shows a toast on failure and returns "", which callers treat as failure.
 */
suspend fun createGroupSafely(session: Session, title: String, ids: List<String>, context: Context): String =
    runCatching { session.api.createGroup(title, ids) }
        // Called off the main thread (IO); InfoToast posts the toast to the main one.
        .onFailure { InfoToast(context, it.message ?: "Could not create group") }
        .getOrDefault("")
