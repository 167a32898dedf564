/*
 * Captures eight values and passes them to leaveOpenChat each time this no-argument callback runs.
 */
package com.norneren.chat.ui

import androidx.compose.runtime.MutableState
import com.norneren.chat.Session
import com.norneren.chat.data.Conversation
import kotlinx.coroutines.CoroutineScope

class LeaveChatAction(
    val flag: Boolean,
    val shellState: ShellState,
    val otherFlag: Boolean,
    val firstState: MutableState<*>,
    val session: Session,
    val secondState: MutableState<*>,
    val scope: CoroutineScope,
    val conversation: Conversation,
) : () -> Unit {
    /**
     * flag and otherFlag share a type, as do firstState and secondState. Only their positions keep
     * each value matched to the function's parameters.
     */
    override fun invoke(): Unit = leaveOpenChat(flag, shellState, otherFlag, firstState, session, secondState, scope, conversation)
}
