package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.Conversation

/** Flip the conversation's mute state; failures are ignored. */
private suspend fun toggleMute(session: Session, conv: Conversation) {
    // Sends the inverse of the local isMuted, and conv itself stays unchanged.
    runCatching { session.api.muteConversation(conv.id, !conv.isMuted) }
}
