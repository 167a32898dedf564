/*
 * Declines a friend request on the IO dispatcher and shows a toast only on failure, using the
 * exception's message or a fallback. It then reloads the people list either way, and a successful
 * decline shows no toast.
 */
package com.norneren.chat.ui

import android.content.Context
import com.norneren.chat.Session
import com.norneren.chat.data.FriendRequestRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun declineFriendAndReload(
    ctx: Context,
    session: Session,
    row: FriendRequestRow,
    scope: CoroutineScope,
    st: ShellState,
) {
    withContext(Dispatchers.IO) { declineFriendRequest(session, row) }.onFailure { InfoToast(ctx, it.message ?: "Could not decline the request") }
    mainShellReloadPeople(scope, st, session)
}
