package com.norneren.chat.ui

import android.content.Context
import android.widget.Toast

import com.norneren.chat.Session

/**
 * Shows a toast on failure and returns "", which callers treat as failure.
 */
suspend fun createGroupSafely(session: Session, title: String, ids: List<String>, context: Context): String =
    runCatching { session.api.createGroup(title, ids) }
        .onFailure { Toast.makeText(context, it.message ?: "Could not create group", Toast.LENGTH_SHORT).show() }
        .getOrDefault("")
