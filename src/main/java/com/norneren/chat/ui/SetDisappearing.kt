package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.Conversation

/** Set the disappearing-message timer; failures are ignored. */
suspend fun setDisappearing(session: Session, conv: Conversation, sec: Int) {
    // Any failure is swallowed, so callers never learn the timer wasn't set.
    runCatching { session.api.setDisappearing(conv.id, sec) }
}
