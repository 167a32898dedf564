package com.norneren.chat.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.norneren.chat.BuildConfig
import com.norneren.chat.R
import com.norneren.chat.Session
import com.norneren.chat.data.Conversation
import com.norneren.chat.data.User
import com.norneren.chat.ui.theme.Emerald
import com.norneren.chat.ui.theme.PageBg
import com.norneren.chat.ui.theme.SurfaceBg
import com.norneren.chat.ui.theme.TextMuted
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Id of the player's synthetic chat with the official bookie (ChatSyncBridge). */
const val BOOKIE_CONVERSATION_ID = "conv_bookie_admin"

/**
 * The app's root: the auth screen while signed out, else the shell. [callOnly] shows only the
 * call UI (IncomingCallActivity) and calls [onCallOnlyFinished] when the call is over.
 */
@Composable
fun NorneRenChatApp(session: Session, callOnly: Boolean = false, onCallOnlyFinished: () -> Unit = {}) {
    val scope = rememberCoroutineScope()
    var user by remember {
        mutableStateOf(session.user ?: session.accounts().firstOrNull { it.token == session.token }?.user?.also { session.user = it; session.liveAfterAuth() })
    }
    LaunchedEffect(session) { session.api.onUnauthorized = { scope.launch { session.expireLocal(); user = null } } }
    val signedInUser = user
    if (!session.signedIn() || signedInUser == null) {
        AuthEntry(session) { user = it }
        return
    }
    androidx.compose.runtime.key(signedInUser.id) {
        MainShellScreen(session, signedInUser, callOnly, onCallOnlyFinished, onUser = { user = it })
    }
}

/** The auth screen wired to the session: [onUser] gets the signed-in user. With [adding], the result joins the saved accounts. */
@Composable
internal fun AuthEntry(session: Session, adding: Boolean = false, onCancel: (() -> Unit)? = null, onUser: (User) -> Unit) {
    val scope = rememberCoroutineScope()
    fun signIn(result: Pair<String, User>): String? {
        val (token, user) = result
        val err = if (adding) session.addAccount(token, user) else null.also { session.save(token, user) }
        if (err == null) scope.launch { onUser(session.user ?: user) }
        return err
    }
    AuthScreen(
        onLogin = { id, pw -> runCatching { session.api.login(id, pw) }.fold(::signIn) { it.message ?: "Sign in failed" } },
        onValidateReferral = { code ->
            runCatching { session.api.validateReferral(code) }
                .fold({ it.optBoolean("valid", true) to it.optString("message").ifBlank { null } }, { false to it.message })
        },
        onRegister = { code, name, pw, about -> runCatching { session.api.register(code, name, pw, about) }.fold(::signIn) { it.message ?: "Registration failed" } },
        onLinkCode = { code -> runCatching { session.api.consumeLinkCode(code) }.fold(::signIn) { it.message ?: "Link code not accepted" } },
        onCancel = onCancel,
    )
}

@Composable
private fun MainShellScreen(session: Session, initialUser: User, callOnly: Boolean, onCallOnlyFinished: () -> Unit, onUser: (User?) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val draftPrefs = remember { ctx.getSharedPreferences("tring_drafts", Context.MODE_PRIVATE) }
    val themePrefs = remember { ctx.getSharedPreferences("tring_chat_theme", Context.MODE_PRIVATE) }
    val pinPrefs = remember { ctx.getSharedPreferences("tring_pins", Context.MODE_PRIVATE) }
    val hidePrefs = remember { ctx.getSharedPreferences("tring_hidden", Context.MODE_PRIVATE) }
    val st = remember { ShellState(initialUser, draftPrefs) }
    val syncJob: MutableState<Job?> = remember { mutableStateOf(null) }
    val runningSafeBalance: MutableDoubleState = remember { mutableDoubleStateOf(0.0) }
    val isPlayerRole = BuildConfig.APP_ROLE == "player"
    val officialBookieConv = remember {
        Conversation(BOOKIE_CONVERSATION_ID, "DIRECT", "Official Bookie", null, null, 2, null, lastMessageAt = null, unreadCount = 0, isPinned = true, isMuted = false)
    }
    bindShellSession(session)

    LaunchedEffect(Unit) {
        session.onConnection { ok -> scope.launch { st.socketConnected = ok } }
        MainShellE2eeEnsure(ctx, session)()
        reloadSelfLatest(session)?.let { st.user = it; session.user = it; session.persistCurrent() }
        mainShellReloadPeople(scope, st, session)
        st.folders = withContext(Dispatchers.IO) { runCatching { session.api.folders() }.getOrDefault(emptyList()) }
        // The chat list is polled; the open thread is refreshed with it.
        while (true) {
            withContext(Dispatchers.IO) { runCatching { fetchConversations(isPlayerRole, officialBookieConv) } }
                .onSuccess { st.conversations = it; st.listError = null }
                .onFailure { st.listError = it.message ?: "Could not load chats" }
            st.open?.let { conv -> if (conv.id != BOOKIE_CONVERSATION_ID) st.putThread(conv.id, withContext(Dispatchers.IO) { reloadOpenThreadMessages(st, session, conv) }) }
            delay(5_000)
        }
    }

    fun logout() = onUser(session.logoutCurrent())

    BackHandler(enabled = st.newChat || st.newGroup || st.plusOpen || st.searchOpen || st.showQrScanner || st.showIdCard ||
        st.showChatInfo || st.open != null || st.profileSection != null || st.tab != Tab.Chats) {
        when {
            st.newChat -> st.newChat = false
            st.newGroup -> st.newGroup = false
            st.plusOpen -> st.plusOpen = false
            st.searchOpen -> st.searchOpen = false
            st.showQrScanner -> st.showQrScanner = false
            st.showIdCard -> st.showIdCard = false
            st.showChatInfo -> st.showChatInfo = false
            st.open != null -> { syncJob.value?.cancel(); st.open = null }
            st.profileSection != null -> st.profileSection = null
            else -> st.tab = Tab.Chats
        }
    }

    if (st.addingAccount) {
        AuthEntry(session, adding = true, onCancel = { st.addingAccount = false }) { finishAddingAccount(st, session, onUser) }
        return
    }
    st.open?.let { conv ->
        ChatThreadScreen(st, session, conv, themePrefs, pinPrefs, hidePrefs, isPlayerRole, officialBookieConv, onBack = { syncJob.value?.cancel(); st.open = null })
        return
    }
    Column(Modifier.fillMaxSize().background(PageBg).systemBarsPadding()) {
        if (!st.socketConnected || st.listError != null) OfflineBanner(st) { reloadChats(scope, st, isPlayerRole, officialBookieConv, session) }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when (st.tab) {
                Tab.Chats, Tab.Groups -> ShellTopBar(
                    onSettings = { st.tab = Tab.Profile },
                    onStarred = { st.tab = Tab.Profile; st.profileSection = ProfileSection.Starred },
                    onNewChat = { st.newChat = true },
                    onNewGroup = { st.newGroup = true },
                    onSecurity = { st.tab = Tab.Profile; st.profileSection = ProfileSection.Security },
                    onCamera = { st.showQrScanner = true },
                )
                else -> Unit
            }
        }
        ShellBottomBar(st)
    }
    if (st.newGroup) NewGroupDialog(
        friends = st.friends, onDismiss = { st.newGroup = false },
        onCreate = { title, ids -> st.newGroup = false; scope.launch { createGroupAndOpen(st, session, title, ids, ctx, isPlayerRole, officialBookieConv, scope, themePrefs, pinPrefs, syncJob, runningSafeBalance, hidePrefs) } },
    )
}

/** "You're offline" with a retry, shown while the hub is down or the chat list fails to load. */
@Composable
private fun OfflineBanner(st: ShellState, onRetry: () -> Unit) {
    Column(Modifier.fillMaxWidth().background(SurfaceBg).padding(horizontal = 16.dp, vertical = 8.dp)) {
        Text(stringResource(R.string.offline_title), color = Emerald)
        Text(st.listError ?: stringResource(R.string.offline_body), color = TextMuted)
        TextButton(onRetry) { Text(stringResource(R.string.retry), color = Emerald) }
    }
}

@Composable
private fun ShellBottomBar(st: ShellState) {
    val tabs = Tab.entries.filter { it != Tab.Admin || st.user.role == "ADMIN" }
    NavigationBar(containerColor = SurfaceBg) {
        tabs.forEach { tab ->
            val selected = st.tab == tab
            NavigationBarItem(
                selected = selected,
                onClick = { st.tab = tab; st.profileSection = null },
                icon = {
                    Box(contentAlignment = Alignment.TopEnd) {
                        Icon(painterResource(tabIcon(tab, selected)), contentDescription = null, Modifier.size(24.dp))
                        if (tab == Tab.Calls && st.missedCount > 0) Text("${st.missedCount}", color = androidx.compose.ui.graphics.Color.Red)
                    }
                },
                label = { Text(tab.name) },
                colors = NavigationBarItemDefaults.colors(selectedIconColor = Emerald, selectedTextColor = Emerald, unselectedIconColor = TextMuted, unselectedTextColor = TextMuted),
            )
        }
    }
}

private fun tabIcon(tab: Tab, selected: Boolean): Int = when (tab) {
    Tab.Chats -> if (selected) R.drawable.ic_nav_chats_fill else R.drawable.ic_nav_chats
    Tab.Groups -> R.drawable.ic_nav_groups
    Tab.Status -> if (selected) R.drawable.ic_nav_status_fill else R.drawable.ic_nav_status
    Tab.Calls -> if (selected) R.drawable.ic_nav_calls_fill else R.drawable.ic_nav_calls
    Tab.Friends -> R.drawable.ic_nav_friends
    Tab.Profile -> if (selected) R.drawable.ic_nav_profile_fill else R.drawable.ic_nav_profile
    Tab.Admin -> R.drawable.ic_nav_admin
}
