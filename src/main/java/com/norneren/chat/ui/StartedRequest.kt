package com.norneren.chat.ui

import android.content.Context
import android.widget.Toast

import com.norneren.chat.Session
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Ask the server to start a call (off the caller's thread). Returns "" with an empty list and toasts on failure. */
suspend fun startedRequest(session: Session, conversationId: String, video: Boolean, group: Boolean,
                           ctx: Context): Pair<String, List<String>> =
  runCatching { withContext(Dispatchers.IO) { session.api.initiateCall(conversationId, video, group) } }.getOrElse {
    // Any thrown error becomes a toast plus an empty id and list; nothing is rethrown to the
    // caller.
    Toast.makeText(ctx, it.message ?: "Call failed", Toast.LENGTH_SHORT).show()
    "" to emptyList()
  }
