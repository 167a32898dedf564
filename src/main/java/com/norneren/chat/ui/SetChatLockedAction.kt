/*
 * Stores six values and turns a Boolean into a call to setChatLocked, passing that Boolean last.
 */
package com.norneren.chat.ui

import android.content.Context
import com.norneren.chat.Session
import com.norneren.chat.data.Conversation
import kotlinx.coroutines.CoroutineScope

class SetChatLockedAction(
    val shellState: ShellState,
    val scope: CoroutineScope,
    val context: Context,
    val session: Session,
    val flag: Boolean,
    val conversation: Conversation,
) : (Boolean) -> Unit {
    /**
     * One instance handles both true and false; only the argument changes between calls.
     */
    override fun invoke(locked: Boolean): Unit = setChatLocked(shellState, scope, context, session, flag, conversation, locked)
}
