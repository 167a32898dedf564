package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.Conversation

/**
 * sec is passed unchanged; no range check happens here.
 */
suspend fun setDisappearing(session: Session, conversation: Conversation, sec: Int) {
    // Best-effort: failures are ignored
    runCatching { session.api.setDisappearing(conversation.id, sec) }
}
