package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.User

/**
 * Failures from createDirect are not caught here and reach the caller.
 */
suspend fun createDirectChatId(
    session: Session,
    user: User,
): String =
    session.api.createDirect(user.id)
