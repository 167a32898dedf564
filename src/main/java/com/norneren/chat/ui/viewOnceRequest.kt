/*
 * Requests view-once data for a message by its id; any thrown error becomes null.
 */
package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.ChatMessage
import org.json.JSONObject

suspend fun viewOnceRequest(session: Session, message: ChatMessage): JSONObject? = runCatching {
    session.api.viewOnce(message.id)
}.getOrNull()
