package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.FriendRow

// Keeps the current list when the request fails.
suspend fun loadFriends(st: ShellState, session: Session): List<FriendRow> =
    runCatching { session.api.friends() }.getOrDefault(st.friends)
