/*
 * Sends the new role for one user in the conversation's group and turns any thrown exception into
 * a failed Result.
 */
package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.Conversation

internal suspend fun setGroupRoleResult(
    session: Session,
    conversation: Conversation,
    userId: String,
    role: String,
): Result<Unit> = runCatching {
    session.api.setGroupRole(conversation.id, userId, role)
}
