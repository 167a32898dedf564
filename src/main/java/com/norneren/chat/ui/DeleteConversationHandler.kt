/*
 * Holds nine values captured for a no-argument delete callback and passes them, in declaration
 * order, to handleDeleteConversation each time the callback runs.
 */
package com.norneren.chat.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.norneren.chat.Session
import com.norneren.chat.data.Conversation
import kotlinx.coroutines.CoroutineScope

/** No-argument conversation callback that forwards its captured context. */
internal class DeleteConversationHandler(
    val flag: Boolean,
    val context: Context,
    val state: ShellState,
    val session: Session,
    val conversation: Conversation,
    val otherFlag: Boolean,
    val scope: CoroutineScope,
    val otherConversation: Conversation,
    val pendingDelete: MutableState<Conversation?>,
) : () -> Unit {
    /**
     * The two Boolean fields and the two Conversation fields share types, so only their position
     * matches them to the right parameters.
     */
    override fun invoke() = handleDeleteConversation(flag, context, state, session, conversation, otherFlag, scope, otherConversation, pendingDelete)
}
