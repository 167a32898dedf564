/*
 * Implements a four-argument callback taking a String, a nullable String, a Boolean and a String.
 * It keeps thirteen captured values and passes them, followed by the four arguments, to
 * handleScheduleSend. It keeps no state between calls beyond its fields.
 */
package com.norneren.chat.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import com.norneren.chat.Session
import com.norneren.chat.data.ChatMessage
import com.norneren.chat.data.Conversation
import kotlinx.coroutines.CoroutineScope

/** Four-argument callback that forwards its captured shell and conversation context. */
internal class ScheduleSendHandler(
    val conversation: Conversation,
    val state: ShellState,
    val session: Session,
    val scope: CoroutineScope,
    val flag: Boolean,
    val prefs: SharedPreferences,
    val titleState: MutableState<String?>,
    val context: Context,
    val progress: MutableDoubleState,
    val draftState: MutableState<ChatMessage?>,
    val errorState: MutableState<ChatMessage?>,
    val otherFlag: Boolean,
    val otherConversation: Conversation,
) : (String, String?, Boolean, String) -> Unit {
    /**
     * second may be null and is forwarded unchanged. flag, otherFlag and option are all Booleans,
     * and the three plain Strings share a type too, so only position keeps them matched to the
     * right parameters.
     */
    override fun invoke(first: String, second: String?, option: Boolean, third: String) = handleScheduleSend(conversation, state, session, scope, flag, prefs, titleState, context, progress, draftState, errorState, otherFlag, otherConversation, first, second, option, third)
}
