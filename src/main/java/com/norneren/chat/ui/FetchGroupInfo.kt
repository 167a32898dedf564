/*
 * Loads a conversation's group details through the session API, yielding null whenever that call
 * throws.
 */
package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.Conversation
import com.norneren.chat.data.GroupInfo

private suspend fun fetchGroupInfo(session: Session, conv: Conversation): GroupInfo? =
    runCatching { session.api.groupInfo(conv.id) }.getOrNull()
