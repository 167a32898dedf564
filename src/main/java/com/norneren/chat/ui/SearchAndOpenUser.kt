/*
 * Searches users by the typed text on the IO dispatcher and opens a chat with the best match. A
 * toast reports either no match or the chosen name. The caller's shared state, preferences and
 * sync job are passed unchanged to openUserChat.
 */
package com.norneren.chat.ui

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import com.norneren.chat.Session
import com.norneren.chat.data.Conversation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

internal suspend fun searchAndOpenUser(
    ctx: Context,
    raw: String,
    session: Session,
    scope: CoroutineScope,
    st: ShellState,
    isPlayerRole: Boolean,
    officialBookieConv: Conversation?,
    themePrefs: SharedPreferences,
    pinPrefs: SharedPreferences,
    syncJob: MutableState<Job?>,
    runningSafeBalance: MutableDoubleState,
    hidePrefs: SharedPreferences,
) {
    // Search errors come back as an empty list, so an unreachable server shows the same "No user
    // found" toast as a query with no hits.
    val results = withContext(Dispatchers.IO) { searchUsersOrEmpty(session, raw) }
    // Prefer an exact public id match, otherwise take the first hit.
    val pick = results.firstOrNull { it.publicId.equals(raw, ignoreCase = true) }
        ?: results.firstOrNull()
    // An empty result is the only case that stops here. For "ana", a hit whose publicId is "ANA"
    // wins over an earlier "anabel".
    if (pick == null) {
        Toast.makeText(ctx, "No user found for $raw", Toast.LENGTH_SHORT).show()
        return
    }
    Toast.makeText(ctx, "Found ${pick.fullName}", Toast.LENGTH_SHORT).show()
    openUserChat(
        scope, st, session, isPlayerRole, officialBookieConv, themePrefs, ctx,
        pinPrefs, syncJob, runningSafeBalance, hidePrefs, pick,
    )
}
