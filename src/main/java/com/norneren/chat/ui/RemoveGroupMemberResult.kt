package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.Conversation

/** Remove a member on IO. */
internal fun removeGroupMemberResult(session: Session, conversation: Conversation, userId: String): Result<Unit> =
    runCatching { session.api.removeGroupMember(conversation.id, userId) }
