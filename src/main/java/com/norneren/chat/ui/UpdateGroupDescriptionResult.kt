package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.Conversation

/** Description update on IO. */
internal fun updateGroupDescriptionResult(session: Session, conversation: Conversation, description: String): Result<Unit> =
    runCatching { session.api.updateGroup(conversation.id, description = description) }
