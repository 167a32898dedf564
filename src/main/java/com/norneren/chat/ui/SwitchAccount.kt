/*
 * Switches to a saved account after checking its token with the server. An unknown account or a
 * failed request stops with a toast. A token the server refuses removes the account. Otherwise the
 * session switches and the caller receives the new user.
 */
package com.norneren.chat.ui

import android.content.Context
import android.widget.Toast
import com.norneren.chat.Session
import com.norneren.chat.data.Api
import com.norneren.chat.data.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun switchAccount(
    session: Session,
    ctx: Context,
    acc: User,
    onUser: (User) -> Unit,
) {
    val saved = session.accounts().find { it.user.id == acc.id }
    if (saved == null) { Toast.makeText(ctx, "Account not found", Toast.LENGTH_SHORT).show(); return }
    // The check builds its own Api with the saved account's token rather than the session's api,
    // so the active login is not used for it.
    val check = withContext(Dispatchers.IO) { runCatching { validateAccount(Api { saved.token }) } }
        .getOrElse { Toast.makeText(ctx, it.message ?: "Could not reach the server", Toast.LENGTH_SHORT).show(); return }
    // Only a session the server refused counts as expired and removes the account; a network
    // failure is shown above and keeps it.
    if (check == null) {
        session.removeAccount(acc.id)
        Toast.makeText(ctx, "Session expired for @${acc.username}. Account removed from this phone.", Toast.LENGTH_LONG).show()
        return
    }
    val err = session.switchTo(acc.id)
    if (err != null) Toast.makeText(ctx, err, Toast.LENGTH_SHORT).show()
    else {
        // onUser runs only when switchTo returned no error and the session then has a user.
        session.user?.let(onUser)
        Toast.makeText(ctx, "Switched to ${acc.fullName}", Toast.LENGTH_SHORT).show()
    }
}
