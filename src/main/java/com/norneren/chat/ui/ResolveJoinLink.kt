package com.norneren.chat.ui

import com.norneren.chat.Session
import org.json.JSONObject

/** Resolve a join token through the call-link API; null when the request fails. */
internal fun resolveJoinLink(session: Session, joinTok: String): JSONObject? = runCatching { session.api.resolveCallLink(joinTok) }.getOrNull()
