package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.ChatMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Updates the list of reactions to a message.
 * UI state is also updated.
 */
suspend fun updateReactions(state: ShellState, message: ChatMessage, session: Session, emoji: String) {
    // On failure this is message.reactions, so the entry is overwritten with that snapshot.
    val reactions = withContext(Dispatchers.IO) { reactToMessage(message, session, emoji) }
    state.messages = state.messages.map { if (it.id == message.id) it.copy(reactions = reactions) else it }
}
