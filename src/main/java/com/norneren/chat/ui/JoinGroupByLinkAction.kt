/*
 * Packages eleven values so that one text argument becomes a call to joinGroupByLink, with the
 * text after every stored field. Only the order of the three SharedPreferences fields tells them
 * apart.
 */
package com.norneren.chat.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import com.norneren.chat.Session
import com.norneren.chat.data.Conversation
import kotlinx.coroutines.CoroutineScope

class JoinGroupByLinkAction(
    val shellState: ShellState,
    val scope: CoroutineScope,
    val context: Context,
    val session: Session,
    val flag: Boolean,
    val conversation: Conversation,
    val preferences: SharedPreferences,
    val secondPreferences: SharedPreferences,
    val mutableState: MutableState<*>,
    val doubleState: MutableDoubleState,
    val thirdPreferences: SharedPreferences,
) : (String) -> Unit {
    /**
     * Keep preferences, secondPreferences and thirdPreferences in these slots, because a swap
     * between values of one type still compiles.
     */
    override fun invoke(text: String): Unit = joinGroupByLink(shellState, scope, context, session, flag, conversation, preferences, secondPreferences, mutableState, doubleState, thirdPreferences, text)
}
