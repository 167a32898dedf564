/*
 * Accepts a friend request on the IO dispatcher, then reloads the people list through
 * mainShellReloadPeople, then shows a toast with either a success line or the failure's message.
 */
package com.norneren.chat.ui

import android.content.Context
import com.norneren.chat.Session
import com.norneren.chat.data.FriendRequestRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun acceptFriendAndReload(
    ctx: Context,
    session: Session,
    row: FriendRequestRow,
    scope: CoroutineScope,
    st: ShellState,
) {
    val result = withContext(Dispatchers.IO) { acceptFriendRequest(session, row) }
    // This runs whether or not the accept succeeded, so the list is refreshed even after a failed
    // accept.
    mainShellReloadPeople(scope, st, session)
    InfoToast(ctx, result.fold({ "Friend added" }, { it.message ?: "Could not accept the request" }))
}
