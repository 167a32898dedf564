package com.norneren.chat.ui

import androidx.compose.runtime.snapshotFlow
import com.norneren.chat.Session
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The realtime hub's events applied to the shell, for as long as the caller runs: a new message
 * joins its thread (the open one at once, marked read) and the chat list reloads through
 * [reloadList]; typing marks the chat (and the open thread's header); a reaction updates its
 * message; the other side's delivered and read receipts tick my messages; presence answers update
 * [ShellState.presence], asked for the chat list's people whenever the list changes. The socket's
 * handlers hand their changes to [scope].
 */
internal suspend fun listenRealtime(session: Session, st: ShellState, scope: CoroutineScope, reloadList: () -> Unit) {
    session.onNewMessage { d ->
        val m = session.api.parseMessage(d, st.user.id) ?: return@onNewMessage
        scope.launch {
            val id = m.conversationId
            val thread = st.cachedMessages(id)
            if (thread.none { it.id == m.id } && (st.open?.id == id || id in st.threadCache)) st.putThread(id, thread + m)
            if (!m.mine) st.typingIds -= id
            if (st.open?.id == id && !m.mine) { st.peerTyping = false; emitReadReceipt(session, m) }
            reloadList()
        }
    }
    session.onTyping { id, userId, typing ->
        if (userId != st.user.id) scope.launch {
            st.typingIds = if (typing) st.typingIds + id else st.typingIds - id
            if (st.open?.id == id) st.peerTyping = typing
        }
    }
    session.onReaction { d ->
        val id = d.optString("conversationId")
        val r = d.optJSONObject("reactions") ?: return@onReaction
        val reactions = r.keys().asSequence().associateWith { r.optString(it) }
        scope.launch {
            val thread = st.threadCache[id] ?: return@launch
            st.putThread(id, thread.map { if (it.id == d.optString("messageId")) it.copy(reactions = reactions) else it })
        }
    }
    session.onEvent("presence") { d -> scope.launch { st.presence = st.presence + (d.optString("userId") to d.optBoolean("online")) } }
    session.onEvent("message:delivered") { d -> scope.launch { st.applyReceipt(d.optString("messageId"), true, false, d.optString("conversationId")) } }
    session.onEvent("message:read") { d -> scope.launch { st.applyReceipt(d.optString("messageId"), true, true, d.optString("conversationId")) } }
    snapshotFlow { st.conversations.mapNotNull { it.otherUser?.id }.toSet() }.collect { session.emitPresenceCheck(it) }
}
