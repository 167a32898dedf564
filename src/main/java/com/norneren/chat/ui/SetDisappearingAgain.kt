package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.Conversation

/** Set the disappearing-message timer; failures are ignored. */
private suspend fun setDisappearingAgain(session: Session, conv: Conversation, sec: Int) {
    // sec is passed through unchecked, and errors are discarded silently.
    runCatching { session.api.setDisappearing(conv.id, sec) }
}
