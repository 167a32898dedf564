/*
 * Removes one user from a group on the IO dispatcher. Then it refreshes the group info on success,
 * or shows the error message as a toast on failure.
 */
package com.norneren.chat.ui

import android.content.Context
import android.widget.Toast
import com.norneren.chat.Session
import com.norneren.chat.data.Conversation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun removeGroupMember(
    session: Session,
    conversation: Conversation,
    userId: String,
    state: ShellState,
    scope: CoroutineScope,
    context: Context,
) {
    val result = withContext(Dispatchers.IO) { removeGroupMemberResult(session, conversation, userId) }
    if (result.isSuccess) reloadGroupInfo(state, scope, session)
    // Uses a fixed text when the exception has no message.
    result.exceptionOrNull()?.let {
        Toast.makeText(context, it.message ?: "Could not remove member", Toast.LENGTH_SHORT).show()
    }
}
