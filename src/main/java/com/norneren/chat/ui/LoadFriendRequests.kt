package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.FriendRequestRow

// Keeps the current list when the request fails.
suspend fun loadFriendRequests(st: ShellState, session: Session): List<FriendRequestRow> =
    runCatching { session.api.friendRequests() }.getOrDefault(st.requests)
