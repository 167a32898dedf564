package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.Conversation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun muteConversationInBackground(session: Session, conversation: Conversation, muted: Boolean): Result<Unit> {
    return withContext(Dispatchers.IO) {
        // A failure comes back in the result, for the caller to report; nothing reloads here.
        runCatching { session.api.muteConversation(conversation.id, muted) }
    }
}
