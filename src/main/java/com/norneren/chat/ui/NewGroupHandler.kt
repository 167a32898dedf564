package com.norneren.chat.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import com.norneren.chat.Session
import com.norneren.chat.data.Conversation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** String and list callback that forwards its captured shell, conversation and preference context. */
internal class NewGroupHandler(
    val state: ShellState,
    val scope: CoroutineScope,
    val session: Session,
    val context: Context,
    val flag: Boolean,
    val conversation: Conversation,
    val prefs: SharedPreferences,
    val otherPrefs: SharedPreferences,
    val syncJob: MutableState<Job?>,
    val runningSafeBalance: MutableDoubleState,
    val thirdPrefs: SharedPreferences,
) : (String, List<String>) -> Unit {
    /**
     * prefs, otherPrefs and thirdPrefs share a type and are matched to handleNewGroup only by
     * position. text and items go last, in callback order.
     */
    override fun invoke(text: String, items: List<String>) = handleNewGroup(state, scope, session, context, flag, conversation, prefs, otherPrefs, syncJob, runningSafeBalance, thirdPrefs, text, items)
}
