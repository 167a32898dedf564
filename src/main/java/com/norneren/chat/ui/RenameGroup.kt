package com.norneren.chat.ui

import android.content.Context
import android.widget.Toast
import com.norneren.chat.Session
import com.norneren.chat.data.Conversation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Rename the group, then refresh the open thread + list on success. */
internal suspend fun renameGroup(
    session: Session,
    conversation: Conversation,
    name: String,
    state: ShellState,
    scope: CoroutineScope,
    isPlayerRole: Boolean,
    officialBookieConv: Conversation?,
    context: Context,
) {
    // Only the API call runs on IO; state updates and toasts run back on the calling context.
    val result = withContext(Dispatchers.IO) { updateGroupNameResult(session, conversation, name) }
    result.onSuccess {
        // Both groupTitle and title take the new name for the open thread.
        state.open = conversation.copy(groupTitle = name, title = name)
        MainShell.reloadGroupInfo(state, scope, session)
        MainShell.reloadChats(scope, state, isPlayerRole, officialBookieConv, session)
    }
    result.onFailure {
        Toast.makeText(context, it.message ?: "Could not update name", Toast.LENGTH_SHORT).show()
    }
}
