package com.norneren.chat.ui

import android.content.Context
import android.widget.Toast

import com.norneren.chat.Session

/** Ask the server to start a call. Returns "" with an empty list and toasts on failure. */
suspend fun startedRequest(session: Session, conversationId: String, video: Boolean, group: Boolean,
                           ctx: Context): Pair<String, List<String>> =
  runCatching { session.api.initiateCall(conversationId, video, group) }.getOrElse {
    // Any thrown error becomes a toast plus an empty id and list; nothing is rethrown to the
    // caller.
    Toast.makeText(ctx, it.message ?: "Call failed", Toast.LENGTH_SHORT).show()
    "" to emptyList()
  }
