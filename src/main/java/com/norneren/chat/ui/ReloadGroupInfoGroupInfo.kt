/*
 * Loads group info by the conversation's id; any exception yields null, which callers must handle.
 */
package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.Conversation
import com.norneren.chat.data.GroupInfo

internal suspend fun reloadGroupInfoGroupInfo(session: Session, conversation: Conversation): GroupInfo? {
    return runCatching { session.api.groupInfo(conversation.id) }.getOrElse { null }
}
