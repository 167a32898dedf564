package com.norneren.chat.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import com.norneren.chat.Session
import com.norneren.chat.data.Conversation
import com.norneren.chat.data.User
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// The root's callbacks (NorneRenChatApp), which its handler classes forward to.

/** New chat: the picked user's direct chat opens. */
internal fun handleNewChatUser(
    state: ShellState, scope: CoroutineScope, session: Session, isPlayerRole: Boolean, officialBookieConv: Conversation,
    themePrefs: SharedPreferences, context: Context, pinPrefs: SharedPreferences, syncJob: MutableState<Job?>,
    runningSafeBalance: MutableDoubleState, hidePrefs: SharedPreferences, user: User?,
) {
    if (user == null) return
    state.newChat = false
    openUserChat(scope, state, session, isPlayerRole, officialBookieConv, themePrefs, context, pinPrefs, syncJob, runningSafeBalance, hidePrefs, user)
}

/** New group: the group is created with the chosen members and its chat opens. */
internal fun handleNewGroup(
    st: ShellState, scope: CoroutineScope, session: Session, ctx: Context, isPlayerRole: Boolean, officialBookieConv: Conversation,
    themePrefs: SharedPreferences, pinPrefs: SharedPreferences, syncJob: MutableState<Job?>, runningSafeBalance: MutableDoubleState,
    hidePrefs: SharedPreferences, title: String, ids: List<String>,
) {
    st.newGroup = false
    scope.launch { createGroupAndOpen(st, session, title, ids, ctx, isPlayerRole, officialBookieConv, scope, themePrefs, pinPrefs, syncJob, runningSafeBalance, hidePrefs) }
}

/** Enter ID (the search sheet): the sheet closes and the chat with the user of that ID opens. */
fun startChatById(
    st: ShellState, scope: CoroutineScope, session: Session, isPlayerRole: Boolean, officialBookieConv: Conversation,
    themePrefs: SharedPreferences, ctx: Context, pinPrefs: SharedPreferences, syncJob: MutableState<*>,
    runningSafeBalance: MutableDoubleState, hidePrefs: SharedPreferences, q: String,
) {
    st.searchOpen = false
    scope.launch {
        val user = withContext(Dispatchers.IO) { searchUsersOrEmpty(session, q) }.firstOrNull { it.publicId.equals(q, ignoreCase = true) }
        @Suppress("UNCHECKED_CAST")
        if (user != null) openUserChat(scope, st, session, isPlayerRole, officialBookieConv, themePrefs, ctx, pinPrefs, syncJob as MutableState<Job?>, runningSafeBalance, hidePrefs, user)
        else InfoToast(ctx, "No user found for $q")
    }
}

/** Lock or unlock a chat: saved on the server, shown at once in the list and the open chat. */
fun setChatLocked(st: ShellState, scope: CoroutineScope, ctx: Context, session: Session, isPlayerRole: Boolean, conversation: Conversation, locked: Boolean) {
    scope.launch {
        withContext(Dispatchers.IO) { runCatching { session.api.setConversationPrefs(conversation.id, chatLocked = locked) } }
            .onFailure { InfoToast(ctx, it.message ?: "Could not change the lock"); return@launch }
        st.conversations = st.conversations.map { if (it.id == conversation.id) it.copy(chatLocked = locked) else it }
        if (st.open?.id == conversation.id) st.open = st.open?.copy(chatLocked = locked)
        st.unlockedChats = st.unlockedChats - conversation.id
        InfoToast(ctx, if (locked) "Chat locked" else "Chat unlocked")
    }
}

/** A typed or scanned ID: the chat with that user opens. */
fun openScannedUser(
    scope: CoroutineScope, ctx: Context, session: Session, st: ShellState, isPlayerRole: Boolean, officialBookieConv: Conversation,
    themePrefs: SharedPreferences, pinPrefs: SharedPreferences, syncJob: MutableState<*>, runningSafeBalance: MutableDoubleState,
    hidePrefs: SharedPreferences, q: String,
) {
    @Suppress("UNCHECKED_CAST")
    scope.launch(Dispatchers.Main) { searchAndOpenUser(ctx, q, session, scope, st, isPlayerRole, officialBookieConv, themePrefs, pinPrefs, syncJob as MutableState<Job?>, runningSafeBalance, hidePrefs) }
}

/** A conversation id (a notification, a starred message, an admin link): the list reloads and that chat opens. */
fun openConversationById(
    st: ShellState, scope: CoroutineScope, isPlayerRole: Boolean, officialBookieConv: Conversation, themePrefs: SharedPreferences,
    ctx: Context, pinPrefs: SharedPreferences, session: Session, syncJob: MutableState<*>, runningSafeBalance: MutableDoubleState,
    hidePrefs: SharedPreferences, conversationId: String,
) {
    @Suppress("UNCHECKED_CAST")
    scope.launch { refreshConversations(st, isPlayerRole, officialBookieConv, conversationId, scope, themePrefs, ctx, pinPrefs, session, syncJob as MutableState<Job?>, runningSafeBalance, hidePrefs) }
}

/** An invite link or token: the group is joined and its chat opens. */
fun joinGroupByLink(
    st: ShellState, scope: CoroutineScope, ctx: Context, session: Session, isPlayerRole: Boolean, officialBookieConv: Conversation,
    themePrefs: SharedPreferences, pinPrefs: SharedPreferences, syncJob: MutableState<*>, runningSafeBalance: MutableDoubleState,
    hidePrefs: SharedPreferences, link: String,
) {
    st.newGroup = false
    @Suppress("UNCHECKED_CAST")
    scope.launch(Dispatchers.Main) { syncJoinedGroup(ctx, st, session, link.substringAfterLast('/'), isPlayerRole, officialBookieConv, scope, themePrefs, pinPrefs, syncJob as MutableState<Job?>, runningSafeBalance, hidePrefs) }
}

/** Mute or unmute the open chat (group info's switch). */
internal fun handleMuteConversation(st: ShellState, scope: CoroutineScope, ctx: Context, session: Session, isPlayerRole: Boolean, conversation: Conversation, muted: Boolean) {
    scope.launch {
        muteConversationInBackground(session, conversation, muted)
            .onSuccess { st.open = conversation.copy(isMuted = muted) }.onFailure { InfoToast(ctx, it.message ?: "Failed") }
    }
}

/** The confirmed "Delete this chat?": the chat goes on the server, closes if it is open, and the list reloads. */
internal fun handleDeleteConversation(
    isPlayerRole: Boolean, ctx: Context, st: ShellState, session: Session, conversation: Conversation, closeIfOpen: Boolean,
    scope: CoroutineScope, officialBookieConv: Conversation, pendingDelete: MutableState<Conversation?>,
) {
    pendingDelete.value = null
    scope.launch {
        withContext(Dispatchers.IO) { runCatching { session.api.deleteConversation(conversation.id) } }.onFailure { InfoToast(ctx, it.message ?: "Delete failed") }
        if (closeIfOpen && st.open?.id == conversation.id) st.open = null
        reloadChats(scope, st, isPlayerRole, officialBookieConv, session)
    }
}

/**
 * Leaving the open chat (its Back, the system back): a player's chat with the bookie ([conversation]) stops syncing
 * ([syncJob]). The call-only flag, the session, the wallet and the scope the root hands over are not needed for that.
 */
fun leaveOpenChat(
    isPlayerRole: Boolean, st: ShellState, callOnly: Boolean, syncJob: MutableState<*>, session: Session, balance: MutableState<*>,
    scope: CoroutineScope, conversation: Conversation,
) {
    if (isPlayerRole && st.open?.id == conversation.id) (syncJob.value as Job?)?.cancel()
    st.open = null
}
