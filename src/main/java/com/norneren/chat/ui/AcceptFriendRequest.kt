/*
 * Calls acceptFriend with the row's id and turns any thrown exception into a failed Result.
 */
package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.FriendRequestRow

internal fun acceptFriendRequest(session: Session, row: FriendRequestRow): Result<Unit> =
    runCatching { session.api.acceptFriend(row.id) }
