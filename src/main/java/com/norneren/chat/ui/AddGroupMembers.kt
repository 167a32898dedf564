package com.norneren.chat.ui

import android.content.Context
import android.widget.Toast
import com.norneren.chat.Session
import com.norneren.chat.data.Conversation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Add members, then refresh the group info + toast. */
internal suspend fun addGroupMembers(
    context: Context,
    ids: List<String>,
    session: Session,
    conversation: Conversation,
    state: ShellState,
    scope: CoroutineScope,
) {
    // Per-member failures are swallowed, so the reload always follows; the toast says whether
    // anyone was added.
    val added = withContext(Dispatchers.IO) { addGroupMembersCount(ids, session, conversation) }
    MainShell.reloadGroupInfo(state, scope, session)
    Toast.makeText(context, if (added > 0) "Members added" else "Could not add members", Toast.LENGTH_SHORT).show()
}
