package com.norneren.chat.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import com.norneren.chat.BuildConfig
import com.norneren.chat.Session
import com.norneren.chat.data.ChatSyncBridge
import com.norneren.chat.data.Conversation
import com.norneren.chat.data.User
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Helpers of the signed-in shell (NorneRenChatApp) that its pieces call.

/** The signed-in shell's session, for the helpers that take none. Set by the root. */
@Volatile private var shellSession: Session? = null

internal fun bindShellSession(session: Session) { shellSession = session }

/** The user's conversations, archived ones included; the official bookie chat comes first (the bookie's inbox in the admin flavour). Blocking: call off the main thread. */
fun fetchConversations(isPlayerRole: Boolean, officialBookieConv: Conversation?): List<Conversation> {
    val session = checkNotNull(shellSession) { "Not signed in" }
    val list = session.api.conversations(includeArchived = true, myId = session.user?.id)
    if (officialBookieConv == null) return list
    return listOf(officialBookieConv) + list.filter { it.id != officialBookieConv.id }
}

/** Reloads the chat list; a failure shows as the list's error and keeps the chats. */
fun reloadChats(scope: CoroutineScope, st: ShellState, isPlayerRole: Boolean, officialBookieConv: Conversation?, session: Session) {
    bindShellSession(session)
    scope.launch {
        withContext(Dispatchers.IO) { runCatching { fetchConversations(isPlayerRole, officialBookieConv) } }
            .onSuccess { st.conversations = it; st.listError = null }
            .onFailure { st.listError = it.message ?: "Could not load chats" }
    }
}

/**
 * Opens a chat: cached thread at once, then its pinned and hidden messages, the fresh thread, read receipts and @mention list.
 * A player's chat with the bookie is synced from the bookie's bridge in [syncJob] while it is open (the root cancels it on
 * leaving), its wallet balance into [runningSafeBalance].
 */
fun openConversation(
    st: ShellState, scope: CoroutineScope, themePrefs: SharedPreferences, ctx: Context, pinPrefs: SharedPreferences,
    session: Session, syncJob: MutableState<Job?>, runningSafeBalance: MutableDoubleState, hidePrefs: SharedPreferences,
    conv: Conversation,
) {
    st.openWithCache(conv)
    st.pinnedIds = pinPrefs.getStringSet(conv.id, emptySet()).orEmpty().toList()
    st.wallpaperRev++
    val hidden = hidePrefs.getStringSet(conv.id, emptySet()).orEmpty()
    if (conv.id == BOOKIE_CONV_ID && BuildConfig.APP_ROLE == "player") {
        val uid = session.user?.id?.toIntOrNull() ?: 0
        syncJob.value?.cancel()
        syncJob.value = scope.launch {
            while (true) {
                withContext(Dispatchers.IO) { syncBookieChatResult(uid, session.token.orEmpty()) }
                    .onSuccess { (balance, list) ->
                        runningSafeBalance.doubleValue = balance
                        st.putThread(conv.id, list.filter { it.id !in hidePrefs.getStringSet(conv.id, emptySet()).orEmpty() })
                    }
                delay(ChatSyncBridge.getNextPollDelayMs())
            }
        }
        return
    }
    scope.launch {
        val list = withContext(Dispatchers.IO) { fetchConversationMessages(st, conv, session) }.filter { it.id !in hidden }
        st.putThread(conv.id, list)
        list.lastOrNull { !it.mine }?.let { emitReadReceipt(session, it) }
        st.conversations = st.conversations.map { if (it.id == conv.id) it.copy(unreadCount = 0) else it }
        if (conv.type == "GROUP") st.mentionUsers = withContext(Dispatchers.IO) { runCatching { session.api.groupMembers(conv.id) }.getOrDefault(emptyList()) }
    }
}

/** Opens (creating when needed) the direct chat with [user]. */
fun openUserChat(
    scope: CoroutineScope, st: ShellState, session: Session, isPlayerRole: Boolean, officialBookieConv: Conversation?,
    themePrefs: SharedPreferences, ctx: Context, pinPrefs: SharedPreferences, syncJob: MutableState<Job?>,
    runningSafeBalance: MutableDoubleState, hidePrefs: SharedPreferences, user: User,
) {
    scope.launch {
        val id = withContext(Dispatchers.IO) { runCatching { session.api.createDirect(user.id) } }
            .getOrElse { InfoToast(ctx, it.message ?: "Could not open chat"); return@launch }
        st.conversations = withContext(Dispatchers.IO) { openUserChatConversations(st, isPlayerRole, officialBookieConv) }
        val conv = st.conversations.firstOrNull { it.id == id }
            ?: Conversation(id, "DIRECT", null, user, null, 2, null, lastMessageAt = null, unreadCount = 0, isPinned = false, isMuted = false)
        openConversation(st, scope, themePrefs, ctx, pinPrefs, session, syncJob, runningSafeBalance, hidePrefs, conv)
    }
}

/** Refreshes the open group's info and the friends its member picker offers. */
fun reloadGroupInfo(st: ShellState, scope: CoroutineScope, session: Session) {
    val conv = st.open ?: return
    scope.launch {
        st.groupInfoLoading = true
        st.groupInfo = withContext(Dispatchers.IO) { reloadGroupInfoGroupInfo(session, conv) } ?: st.groupInfo
        st.friends = withContext(Dispatchers.IO) { reloadGroupInfoFriends(session, st) }
        st.groupInfoLoading = false
    }
}

/** Refreshes friends, requests, calls (and the missed-call badge) and stories. */
fun mainShellReloadPeople(scope: CoroutineScope, st: ShellState, session: Session) {
    scope.launch {
        st.friends = withContext(Dispatchers.IO) { reloadPeopleFriends(session) }
        st.requests = withContext(Dispatchers.IO) { reloadPeopleFriendRequests(session) }
        st.calls = withContext(Dispatchers.IO) { reloadPeopleCalls(session) }
        st.missedCount = st.calls.count { it.status.contains("MISSED", true) && !it.outgoing }
        st.stories = withContext(Dispatchers.IO) { reloadPeopleStories(session, st) }
    }
}

/** "Delete for me": the message stays hidden in this chat on this device. */
fun hideLocal(hidePrefs: SharedPreferences, convId: String, messageId: String) {
    hidePrefs.edit().putStringSet(convId, hidePrefs.getStringSet(convId, emptySet()).orEmpty() + messageId).apply()
}

/** The same helpers under the name some pieces call them by. */
object MainShell {
    fun reloadGroupInfo(st: ShellState, scope: CoroutineScope, session: Session) = com.norneren.chat.ui.reloadGroupInfo(st, scope, session)
    fun reloadChats(scope: CoroutineScope, st: ShellState, isPlayerRole: Boolean, officialBookieConv: Conversation?, session: Session) =
        com.norneren.chat.ui.reloadChats(scope, st, isPlayerRole, officialBookieConv, session)
}
