/*
 * Fetches a group invite string pair for the conversation and returns any thrown exception as a
 * failed Result.
 */
package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.Conversation
import kotlin.Pair

internal suspend fun groupInviteResult(
    session: Session,
    conversation: Conversation,
): Result<Pair<String, String>> = runCatching {
    session.api.groupInvite(conversation.id)
}
