/*
 * Calls the API to leave the conversation's group and turns any thrown exception into a failed
 * Result.
 */
package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.Conversation

internal suspend fun leaveGroupResult(session: Session, conversation: Conversation): Result<Unit> =
    runCatching {
        session.api.leaveGroup(conversation.id)
    }
