package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.Conversation

private suspend fun updateGroupAvatar(session: Session, conv: Conversation, url: String) {
    // Only the avatar is passed. Any exception from the API reaches the caller.
    session.api.updateGroup(conv.id, avatar = url)
}
