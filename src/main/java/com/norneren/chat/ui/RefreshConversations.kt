/*
 * Reloads the conversation list on the IO dispatcher into the shared ShellState, then reopens the
 * conversation the caller names so the open view shows the refreshed copy.
 */
package com.norneren.chat.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import com.norneren.chat.Session
import com.norneren.chat.data.Conversation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

internal suspend fun refreshConversations(
    st: ShellState,
    isPlayerRole: Boolean,
    officialBookieConv: Conversation?,
    conversationId: String,
    scope: CoroutineScope,
    themePrefs: SharedPreferences,
    ctx: Context,
    pinPrefs: SharedPreferences,
    session: Session,
    syncJob: MutableState<Job?>,
    runningSafeBalance: MutableDoubleState,
    hidePrefs: SharedPreferences,
) {
    // The ShellState overload returns the old list on any failure, so a failed fetch still lets
    // the lookup below find the open conversation.
    st.conversations = withContext(Dispatchers.IO) { loadConversations(st, isPlayerRole, officialBookieConv) }
    // If the id is missing from the new list, nothing is reopened.
    st.conversations.find { it.id == conversationId }?.let { updated ->
        openConversation(
            st, scope, themePrefs, ctx, pinPrefs, session,
            syncJob, runningSafeBalance, hidePrefs, updated,
        )
    }
}
