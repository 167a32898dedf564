/*
 * Creates a group on the server, reloads the conversation list, then opens the new group. Creating
 * and reloading run on the IO dispatcher; opening runs back on the caller's context.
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

suspend fun createGroupAndOpen(
    state: ShellState, session: Session, title: String, ids: List<String>, context: Context,
    isPlayerRole: Boolean, officialBookieConv: Conversation, scope: CoroutineScope,
    themePrefs: SharedPreferences, pinPrefs: SharedPreferences,
    syncJobState: MutableState<Job?>, runningSafeBalanceState: MutableDoubleState,
    hidePrefs: SharedPreferences
) {
    val id = withContext(Dispatchers.IO) { createGroupSafely(session, title, ids, context) }
    // createGroupSafely returns an empty string when creation fails, so a failed create stops here
    // without reloading the list.
    if (id.isBlank()) return
    state.conversations = withContext(Dispatchers.IO) {
        fetchConversationsOrKeep(state, isPlayerRole, officialBookieConv)
    }
    // If the new id is absent from the reloaded list, nothing opens. This happens, for example,
    // when the fetch failed and the old list was kept.
    state.conversations.firstOrNull { it.id == id }?.let { conv ->
        openConversation(
            state, scope, themePrefs, context, pinPrefs, session, syncJobState,
            runningSafeBalanceState, hidePrefs, conv
        )
    }
}
