/*
 * Leaves a group off the main thread. On success it closes the open chat and its info panel,
 * reloads the chat list and confirms with a toast. On failure it shows the error as a toast.
 */
package com.norneren.chat.ui

import android.content.Context
import android.widget.Toast
import com.norneren.chat.Session
import com.norneren.chat.data.Conversation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun leaveGroup(
    session: Session,
    conversation: Conversation,
    state: ShellState,
    context: Context,
    scope: CoroutineScope,
    isPlayerRole: Boolean,
    officialBookieConv: Conversation?,
) {
    // The API call runs on the IO dispatcher, and the state changes below run back on the caller's
    // context.
    val result = withContext(Dispatchers.IO) {
        leaveGroupResult(session, conversation)
    }
    if (result.isSuccess) {
        state.showChatInfo = false
        state.open = null
        state.groupInfo = null
        reloadChats(scope, state, isPlayerRole, officialBookieConv, session)
        Toast.makeText(context, "You left the group", Toast.LENGTH_SHORT).show()
    }
    // A Result is either success or failure, so only one of the two toasts is shown.
    result.exceptionOrNull()?.let {
        Toast.makeText(context, it.message ?: "Could not leave group", Toast.LENGTH_SHORT).show()
    }
}
