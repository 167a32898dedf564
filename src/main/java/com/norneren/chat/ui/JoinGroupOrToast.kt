package com.norneren.chat.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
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
        // Called off the main thread (IO), so the toast is posted to the main looper.
        Handler(Looper.getMainLooper()).post { Toast.makeText(ctx, e.message ?: "Could not join group", Toast.LENGTH_SHORT).show() }
    }.getOrDefault("")
