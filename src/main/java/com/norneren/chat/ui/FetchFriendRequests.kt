/*
 * Loads friend requests from the API, yielding an empty list if the call throws.
 */
package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.FriendRequestRow

suspend fun fetchFriendRequests(session: Session): List<FriendRequestRow> {
    return runCatching { session.api.friendRequests() }.getOrDefault(emptyList())
}
