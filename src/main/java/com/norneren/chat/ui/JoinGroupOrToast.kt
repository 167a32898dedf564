package com.norneren.chat.ui

import android.content.Context
import com.norneren.chat.Session

/**
 * Returns the joined group id, or an empty string after toasting the failure.
 */
internal fun joinGroupOrToast(
    session: Session,
    token: String,
    ctx: Context,
): String =
    runCatching { session.api.joinGroup(token) }.onFailure { e ->
        // Called off the main thread (IO); InfoToast posts the toast to the main one.
        InfoToast(ctx, e.message ?: "Could not join group")
    }.getOrDefault("")
