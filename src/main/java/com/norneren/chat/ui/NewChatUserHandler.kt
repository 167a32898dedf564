package com.norneren.chat.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import com.norneren.chat.Session
import com.norneren.chat.data.Conversation
import com.norneren.chat.data.User
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** User callback that forwards its captured shell, conversation and preference context. */
internal class NewChatUserHandler(
    val state: ShellState,
    val scope: CoroutineScope,
    val session: Session,
    val flag: Boolean,
    val conversation: Conversation,
    val themePrefs: SharedPreferences,
    val context: Context,
    val pinPrefs: SharedPreferences,
    val syncJob: MutableState<Job?>,
    val runningSafeBalance: MutableDoubleState,
    val hidePrefs: SharedPreferences,
) : (User?) -> Unit {
    /**
     * The user may be null and is forwarded as is. The three SharedPreferences share a type, so
     * only their position matches them to handleNewChatUser.
     */
    override fun invoke(user: User?) = handleNewChatUser(state, scope, session, flag, conversation, themePrefs, context, pinPrefs, syncJob, runningSafeBalance, hidePrefs, user)
}
