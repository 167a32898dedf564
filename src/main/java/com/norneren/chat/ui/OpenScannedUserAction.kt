package com.norneren.chat.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import com.norneren.chat.Session
import com.norneren.chat.data.Conversation
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the same eleven values as JoinGroupByLinkAction in another order; the three
 * SharedPreferences share a type, so swapping them in the call compiles.
 */
class OpenScannedUserAction(
    val scope: CoroutineScope,
    val context: Context,
    val session: Session,
    val shellState: ShellState,
    val flag: Boolean,
    val conversation: Conversation,
    val preferences: SharedPreferences,
    val secondPreferences: SharedPreferences,
    val mutableState: MutableState<*>,
    val doubleState: MutableDoubleState,
    val thirdPreferences: SharedPreferences,
) : (String) -> Unit {
    /**
     * q goes last; flag keeps its construction-time value.
     */
    override fun invoke(q: String): Unit = openScannedUser(scope, context, session, shellState, flag, conversation, preferences, secondPreferences, mutableState, doubleState, thirdPreferences, q)
}
