/*
 * Loads friend requests; an exception gives an empty list, indistinguishable from having none.
 */
package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.FriendRequestRow

internal suspend fun reloadPeopleFriendRequests(session: Session): List<FriendRequestRow> {
    return runCatching { session.api.friendRequests() }.getOrElse { emptyList() }
}
