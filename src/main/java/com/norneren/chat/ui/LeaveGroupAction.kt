package com.norneren.chat.ui

import android.content.Context
import com.norneren.chat.Session
import com.norneren.chat.data.Conversation
import kotlinx.coroutines.CoroutineScope

/**
 * Same field types as RenameGroupAction and no argument; keep the two Conversation values in
 * their positions.
 */
class LeaveGroupAction(
    val scope: CoroutineScope,
    val session: Session,
    val conversation: Conversation,
    val shellState: ShellState,
    val context: Context,
    val flag: Boolean,
    val otherConversation: Conversation,
) : () -> Unit {
    override fun invoke(): Unit = launchLeaveGroup(scope, session, conversation, shellState, context, flag, otherConversation)
}
