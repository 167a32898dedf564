/*
 * Requests a call link through the session API, returning any thrown failure inside a Result.
 */
package com.norneren.chat.ui

import com.norneren.chat.Session

internal suspend fun createCallLinkResult(
    session: Session,
    conversationId: String,
    video: Boolean,
) = runCatching { session.api.createCallLink(conversationId, video) }
