/*
 * Changes a member's group role off the main thread through setGroupRoleResult. Then it reloads
 * the group info on success, or shows the error as a toast on failure.
 */
package com.norneren.chat.ui

import android.content.Context
import android.widget.Toast
import com.norneren.chat.Session
import com.norneren.chat.data.Conversation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun updateGroupAdmin(
    session: Session,
    conversation: Conversation,
    userId: String,
    role: String,
    state: ShellState,
    scope: CoroutineScope,
    context: Context,
) {
    val result = withContext(Dispatchers.IO) {
        setGroupRoleResult(session, conversation, userId, role)
    }
    // A Result is either success or failure, so exactly one of the reload or the toast happens.
    if (result.isSuccess) reloadGroupInfo(state, scope, session)
    result.exceptionOrNull()?.let {
        Toast.makeText(context, it.message ?: "Could not update admin", Toast.LENGTH_SHORT).show()
    }
}
