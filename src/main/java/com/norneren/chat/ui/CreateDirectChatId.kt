/*
 * Two overloads get a direct chat id from the API, one for a story's author and one for a user.
 */
package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.User

internal fun createDirectChatId(session: com.norneren.chat.Session, s: com.norneren.chat.data.StoryItem): String {
    return session.api.createDirect(s.userId)
}

suspend fun createDirectChatId(
    session: Session,
    user: User,
): String =
    session.api.createDirect(user.id)
