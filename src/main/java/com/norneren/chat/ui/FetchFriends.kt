/*
 * Loads the friend list, yielding an empty list if the API call throws.
 */
package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.FriendRow

suspend fun fetchFriends(session: Session): List<FriendRow> {
    return runCatching { session.api.friends() }.getOrDefault(emptyList())
}
