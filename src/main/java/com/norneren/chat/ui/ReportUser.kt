/*
 * Reports a user through the session API, turning any exception into a failed Result.
 */
package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.User

suspend fun reportUser(session: Session, user: User, reason: String): Result<Unit> = runCatching {
    session.api.reportUser(user.id, reason)
    Unit
}
