/*
 * Bundles eleven values into a one-string callback for startChatById, with the string after the
 * stored fields. The field order here differs from the other string actions that hold the same
 * types.
 */
package com.norneren.chat.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import com.norneren.chat.Session
import com.norneren.chat.data.Conversation
import kotlinx.coroutines.CoroutineScope

class StartChatByIdAction(
    val shellState: ShellState,
    val scope: CoroutineScope,
    val session: Session,
    val flag: Boolean,
    val conversation: Conversation,
    val preferences: SharedPreferences,
    val context: Context,
    val secondPreferences: SharedPreferences,
    val mutableState: MutableState<*>,
    val doubleState: MutableDoubleState,
    val thirdPreferences: SharedPreferences,
) : (String) -> Unit {
    /**
     * Three SharedPreferences share one type, so keep preferences, secondPreferences and
     * thirdPreferences in these slots, since a swap still compiles.
     */
    override fun invoke(q: String): Unit = startChatById(shellState, scope, session, flag, conversation, preferences, context, secondPreferences, mutableState, doubleState, thirdPreferences, q)
}
