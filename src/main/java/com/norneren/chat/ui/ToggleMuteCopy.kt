package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.Conversation

/** Flip the conversation's mute state; failures are ignored. */
private suspend fun toggleMuteCopy(session: Session, conv: Conversation) {
    // Errors are discarded, and conv.isMuted is not updated here.
    runCatching { session.api.muteConversation(conv.id, !conv.isMuted) }
}
