/*
 * Sets a conversation's pinned flag through the API on the IO dispatcher, then reloads the chats
 * with the same arguments as archiving.
 */
package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.Conversation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pinConversationAndReload(
    scope: CoroutineScope,
    session: Session,
    conversation: Conversation,
    pinned: Boolean,
    st: ShellState,
    isPlayerRole: Boolean,
    officialBookieConv: Conversation?,
) {
    withContext(Dispatchers.IO) {
        // Errors are swallowed here, so the reload follows either way.
        runCatching { session.api.pinConversation(conversation.id, pinned) }
    }
    reloadChats(scope, st, isPlayerRole, officialBookieConv, session)
}
