/*
 * Captures six values and, when called with a list of strings, calls launchAddGroupMembers with
 * them and that list as the last argument.
 */
package com.norneren.chat.ui

import android.content.Context
import com.norneren.chat.Session
import com.norneren.chat.data.Conversation
import kotlinx.coroutines.CoroutineScope

class AddGroupMembersAction(
    val context: Context,
    val shellState: ShellState,
    val scope: CoroutineScope,
    val session: Session,
    val flag: Boolean,
    val conversation: Conversation,
) : (List<String>) -> Unit {
    /**
     * The list goes through unchanged; an empty list is passed on as it is.
     */
    override fun invoke(items: List<String>): Unit = launchAddGroupMembers(context, shellState, scope, session, flag, conversation, items)
}
