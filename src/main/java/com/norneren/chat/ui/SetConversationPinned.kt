package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.Conversation

fun setConversationPinned(session: Session, conv: Conversation, pinned: Boolean) {
    // A failure is thrown, so callers keep the old pin state and can say why.
    session.api.pinConversation(conv.id, pinned)
}
