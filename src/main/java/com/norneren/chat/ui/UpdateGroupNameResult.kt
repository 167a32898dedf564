package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.Conversation

/** Rename on IO; errors map to a toast via the caller. */
internal fun updateGroupNameResult(session: Session, conversation: Conversation, name: String): Result<Unit> =
    runCatching { session.api.updateGroup(conversation.id, title = name) }
