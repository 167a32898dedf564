/*
 * Wraps eleven values into a one-string callback that calls openConversationById with the stored
 * fields and then the string. Here context sits between the first two SharedPreferences fields.
 */
package com.norneren.chat.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import com.norneren.chat.Session
import com.norneren.chat.data.Conversation
import kotlinx.coroutines.CoroutineScope

class OpenConversationByIdAction(
    val shellState: ShellState,
    val scope: CoroutineScope,
    val flag: Boolean,
    val conversation: Conversation,
    val preferences: SharedPreferences,
    val context: Context,
    val secondPreferences: SharedPreferences,
    val session: Session,
    val mutableState: MutableState<*>,
    val doubleState: MutableDoubleState,
    val thirdPreferences: SharedPreferences,
) : (String) -> Unit {
    /**
     * The three SharedPreferences have one type, so keep them as preferences, secondPreferences,
     * thirdPreferences. A wrong order still compiles.
     */
    override fun invoke(it: String): Unit = openConversationById(shellState, scope, flag, conversation, preferences, context, secondPreferences, session, mutableState, doubleState, thirdPreferences, it)
}
