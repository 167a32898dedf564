/*
 * Loads friends; a failure yields an empty list, not the previously held friends.
 */
package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.FriendRow

internal suspend fun reloadPeopleFriends(session: Session): List<FriendRow> {
    return runCatching { session.api.friends() }.getOrElse { emptyList() }
}
