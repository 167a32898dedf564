package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.FriendRow

internal suspend fun reloadGroupInfoFriends(session: Session, st: ShellState): List<FriendRow> {
    // Any failure returns the friends already held in st instead of clearing them.
    val fresh = runCatching { session.api.friends() }.getOrElse { return st.friends }
    return fresh
}
