package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.Conversation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun muteConversationInBackground(session: Session, conversation: Conversation, muted: Boolean) {
    withContext(Dispatchers.IO) {
        // Failures are discarded and nothing reloads, so a failed mute goes unreported.
        runCatching { session.api.muteConversation(conversation.id, muted) }
    }
}
