/*
 * Saves a new group description on the IO dispatcher, then reloads group info on success or toasts
 * the error on failure.
 */
package com.norneren.chat.ui

import android.content.Context
import android.widget.Toast
import com.norneren.chat.Session
import com.norneren.chat.data.Conversation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Update the group description, then refresh the group info on success. */
internal suspend fun updateGroupDescription(
    session: Session,
    conversation: Conversation,
    description: String,
    state: ShellState,
    scope: CoroutineScope,
    context: Context,
) {
    // The helper wraps the call in runCatching, so failures come back as a Result, not exceptions.
    val result = withContext(Dispatchers.IO) { updateGroupDescriptionResult(session, conversation, description) }
    result.onSuccess { MainShell.reloadGroupInfo(state, scope, session) }
    result.onFailure {
        // A failure with a null message falls back to the fixed text.
        Toast.makeText(context, it.message ?: "Could not update description", Toast.LENGTH_SHORT).show()
    }
}
