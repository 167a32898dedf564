/*
 * Blocks the user by id via the api; exceptions come back as a failed Result.
 */
package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.User

internal suspend fun blockUserResult(session: Session, user: User): Result<Unit> {
    return runCatching { session.api.blockUser(user.id) }
}
