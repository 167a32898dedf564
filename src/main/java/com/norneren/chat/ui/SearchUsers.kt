/*
 * Turns any failure thrown by the user search into an empty list.
 */
package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.User

internal suspend fun searchUsersOrEmpty(session: Session, raw: String): List<User> = try {
    session.api.searchUsers(raw)
} catch (_: Throwable) {
    emptyList()
}
