package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.Conversation

/** Bulk add; failures of individual members are ignored. Returns how many were added. */
internal fun addGroupMembersCount(ids: List<String>, session: Session, conversation: Conversation): Int {
    // Each add is tried on its own; one failure never stops the rest.
    return ids.count { id -> runCatching { session.api.addGroupMember(conversation.id, id) }.isSuccess }
}
