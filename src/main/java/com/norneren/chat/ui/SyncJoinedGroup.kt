/*
 * Runs the join on the IO dispatcher, where joinGroupOrToast reports failures itself and returns a
 * blank id. It then reloads the conversation list on IO and passes the conversation whose id
 * matches to openConversation, along with the shell's preferences, scope and state holders.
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

/** Joins a group, refreshes conversations, and opens the new thread. */
internal suspend fun syncJoinedGroup(
    ctx: Context,
    st: ShellState,
    session: Session,
    token: String,
    isPlayerRole: Boolean,
    officialBookieConv: Conversation?,
    scope: CoroutineScope,
    themePrefs: SharedPreferences,
    pinPrefs: SharedPreferences,
    syncJobState: MutableState<Job?>,
    runningSafeBalanceState: MutableDoubleState,
    hidePrefs: SharedPreferences,
) {
    val gid = withContext(Dispatchers.IO) { joinGroupOrToast(session, token, ctx) }
    // A blank id comes from a failed join that was already toasted, or from a blank reply. In
    // either case nothing is reloaded or opened.
    if (gid.isBlank()) return
    Toast.makeText(ctx, "Joined group", Toast.LENGTH_SHORT).show()
    // If the fetch throws, the fallback in loadConversationsOrKeep writes the existing list back
    // into st.
    st.conversations = withContext(Dispatchers.IO) {
        loadConversationsOrKeep(st, isPlayerRole, officialBookieConv)
    }
    // If the fetch failed and the kept list lacks the new group, nothing opens even though "Joined
    // group" was shown.
    st.conversations.firstOrNull { it.id == gid }?.let { joined ->
        openConversation(
            st, scope, themePrefs, ctx, pinPrefs, session, syncJobState, runningSafeBalanceState,
            hidePrefs, joined,
        )
    }
}
