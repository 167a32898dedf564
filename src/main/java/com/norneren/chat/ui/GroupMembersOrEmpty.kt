/*
 * Fetches a group conversation's members from the session API and returns an empty list if the
 * request fails.
 */
package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.Conversation
import com.norneren.chat.data.User

private suspend fun loadGroupMembers(session: Session, conversation: Conversation): List<User> =
    runCatching { session.api.groupMembers(conversation.id) }.getOrElse { emptyList() }
