/*
 * Captures seven values and, given a string, calls launchRenameGroup with them and that string as
 * the final argument.
 */
package com.norneren.chat.ui

import android.content.Context
import com.norneren.chat.Session
import com.norneren.chat.data.Conversation
import kotlinx.coroutines.CoroutineScope

class RenameGroupAction(
    val scope: CoroutineScope,
    val session: Session,
    val conversation: Conversation,
    val shellState: ShellState,
    val flag: Boolean,
    val otherConversation: Conversation,
    val context: Context,
) : (String) -> Unit {
    /**
     * conversation and otherConversation share a type, so their positions alone match them to the
     * function's parameters.
     */
    override fun invoke(q: String): Unit = launchRenameGroup(scope, session, conversation, shellState, flag, otherConversation, context, q)
}
