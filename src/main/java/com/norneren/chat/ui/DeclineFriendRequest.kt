/*
 * Calls declineFriend with the row's id, so any exception becomes a failed Result instead of
 * propagating.
 */
package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.FriendRequestRow

internal fun declineFriendRequest(session: Session, row: FriendRequestRow): Result<Unit> =
    runCatching { session.api.declineFriend(row.id) }
