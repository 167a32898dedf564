/*
 * Sets a conversation's archived flag through the API on the IO dispatcher, then reloads the chats
 * with the caller's scope and role settings.
 */
package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.Conversation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun archiveConversationAndReload(
    scope: CoroutineScope,
    session: Session,
    conversation: Conversation,
    archived: Boolean,
    st: ShellState,
    isPlayerRole: Boolean,
    officialBookieConv: Conversation?,
) {
    withContext(Dispatchers.IO) {
        // A failure is caught and dropped, so the reload below still runs.
        runCatching { session.api.archiveConversation(conversation.id, archived) }
    }
    reloadChats(scope, st, isPlayerRole, officialBookieConv, session)
}
