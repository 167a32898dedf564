/*
 * Fetches friends again; on any exception it returns the list already held in ShellState.
 */
package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.FriendRow

internal suspend fun reloadGroupInfoFriends(session: Session, st: ShellState): List<FriendRow> {
    return runCatching { session.api.friends() }.getOrElse { st.friends }
}
