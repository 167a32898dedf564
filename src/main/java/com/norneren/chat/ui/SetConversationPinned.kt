package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.Conversation

fun setConversationPinned(session: Session, conv: Conversation, pinned: Boolean) {
    // Failures are swallowed; callers get no sign the pin changed.
    runCatching { session.api.pinConversation(conv.id, pinned) }
}
