/*
 * Turns a Boolean callback into an object that keeps six captured values and forwards them, with
 * the Boolean last, to handleMuteConversation.
 */
package com.norneren.chat.ui

import android.content.Context
import com.norneren.chat.Session
import com.norneren.chat.data.Conversation
import kotlinx.coroutines.CoroutineScope

/** Boolean callback that forwards its captured shell and conversation context. */
internal class MuteConversationHandler(
    val state: ShellState,
    val scope: CoroutineScope,
    val context: Context,
    val session: Session,
    val flag: Boolean,
    val conversation: Conversation,
) : (Boolean) -> Unit {
    /**
     * The callback value goes last, after the fields in declaration order.
     */
    override fun invoke(value: Boolean) = handleMuteConversation(state, scope, context, session, flag, conversation, value)
}
