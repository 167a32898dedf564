/*
 * Decides what the signed-in app shows and wires every screen to the Session and one ShellState.
 * NorneRenChatApp shows AuthEntry until a user is known, then keys the shell on that user's id.
 * MainShellScreen starts the call, polling and realtime effects first, then gives the whole screen
 * to one layer through a chain of early returns, checked in this order: call-only, live call,
 * account adding, QR scanner, group info, admin bookie inbox, open thread, and finally the tab
 * column with its sheets and dialogs. OpenThread and BettingTiles draw the open chat and its
 * betting overlays, sharing the preference files, the sync job and the running balance that the
 * shell holds.
 */
package com.norneren.chat.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import android.content.SharedPreferences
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
import com.norneren.chat.CallEngine
import com.norneren.chat.R
import com.norneren.chat.Session
import com.norneren.chat.data.ChatMessage
import com.norneren.chat.util.AppUpdateDialog
import com.norneren.chat.data.Conversation
import com.norneren.chat.data.User
import com.norneren.chat.ui.components.FormField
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

/**
 * The app's root: the auth screen while signed out, else the shell. [callOnly] shows only the
 * call UI (IncomingCallActivity) and calls [onCallOnlyFinished] when the call is over.
 */
@Composable
fun NorneRenChatApp(session: Session, callOnly: Boolean = false, onCallOnlyFinished: () -> Unit = {}) {
    // Lives as long as the composition, so the unauthorized hook below can still clear the user
    // after any single screen is gone.
    val scope = rememberCoroutineScope()
    // The first composition resolves the user: session.user if set, or else the saved account
    // whose token equals the current token. Only in that fallback case is the user also put back
    // on the session and liveAfterAuth run. Because the value is remembered, this side effect
    // happens once, not on every recomposition. If neither source yields a user, the state starts
    // null and the auth screen shows.
    var user by remember {
        mutableStateOf(session.user ?: session.accounts().firstOrNull { it.token == session.token }?.user?.also { session.user = it; session.liveAfterAuth() })
    }
    // The effect is keyed on session, so the hook is installed again only when a different Session
    // arrives. A rejected request expires the local login and nulls the user, and that recomposes
    // straight into the auth branch.
    LaunchedEffect(session) { session.api.onUnauthorized = { scope.launch { session.expireLocal(); user = null } } }
    // The delegated var cannot be smart-cast after a null check, so it is copied into a local val
    // first.
    val signedInUser = user
    // Either condition alone is enough to show the auth screen, so a stored user without a
    // signed-in session still has to sign in.
    if (!session.signedIn() || signedInUser == null) {
        val ctx = LocalContext.current
        // Keyed on Unit, this runs once each time the auth branch enters composition, and it stops
        // the keep-alive service while nobody is signed in.
        LaunchedEffect(Unit) { ctx.stopService(android.content.Intent(ctx, com.norneren.chat.push.MessageKeepAliveService::class.java)) }
        AuthEntry(session) { user = it }
        return
    }
    // Because of the key, switching to a different user id throws away everything the shell
    // remembered (ShellState, call engine, launchers, PIN state), so one account's state never
    // carries into another's.
    androidx.compose.runtime.key(signedInUser.id) {
        // onUser is also how logout (null) and account switches reach the root state.
        MainShellScreen(session, signedInUser, callOnly, onCallOnlyFinished, onUser = { user = it })
    }
}

/** The auth screen wired to the session: [onUser] gets the signed-in user. With [adding], the result joins the saved accounts. */
@Composable
internal fun AuthEntry(session: Session, adding: Boolean = false, onCancel: (() -> Unit)? = null, onUser: (User) -> Unit) {
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // Returns an error message, or null on success, which the auth callbacks hand back to
    // AuthScreen. In add mode the result of addAccount is the error; otherwise the token is saved
    // and the error is null. A save that throws is not caught here.
    fun signIn(result: Pair<String, User>, password: String? = null): String? {
        val (token, user) = result
        val err = if (adding) session.addAccount(token, user) else null.also { session.save(token, user) }
        // With the password at hand (on the IO thread of the submit), the E2EE keys are restored from
        // or backed up to the server before the shell sets them up.
        if (err == null && password != null) com.norneren.chat.data.E2ee.recoverOrCreate(ctx, session.api, password, user.id)
        // onUser is posted to the composition's scope rather than called directly, because signIn
        // can run on the submit's IO thread. The session's user is preferred in case saving
        // replaced it.
        if (err == null) scope.launch { onUser(session.user ?: user) }
        return err
    }
    // Each failure becomes a message with a fixed fallback. Referral validation reads a missing
    // "valid" flag as true and a blank message as null. A link code passes no password, so no E2EE
    // recovery runs for it. onMobile has no caller to return an error to, so it shows the error as
    // a toast.
    AuthScreen(
        onLogin = { id, pw -> runCatching { session.api.login(id, pw) }.fold({ signIn(it, pw) }) { it.message ?: "Sign in failed" } },
        onValidateReferral = { code ->
            runCatching { session.api.validateReferral(code) }
                .fold({ it.optBoolean("valid", true) to it.optString("message").ifBlank { null } }, { false to it.message })
        },
        onRegister = { code, name, pw, about -> runCatching { session.api.register(code, name, pw, about) }.fold({ signIn(it, pw) }) { it.message ?: "Registration failed" } },
        onLinkCode = { code -> runCatching { session.api.consumeLinkCode(code) }.fold(::signIn) { it.message ?: "Link code not accepted" } },
        onMobile = { user, token -> signIn(token to user)?.let { InfoToast(ctx, it) } },
        onCancel = onCancel,
    )
}

/**
 * The signed-in shell. It owns ShellState, the preference files and the call machinery for one
 * user id, and the order of its early returns decides which single layer fills the screen.
 */
@Composable
private fun MainShellScreen(session: Session, initialUser: User, callOnly: Boolean, onCallOnlyFinished: () -> Unit, onUser: (User?) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The four preference files are opened once per shell and passed by position to the open,
    // refresh and handler helpers, which take several SharedPreferences parameters of the same
    // type.
    val draftPrefs = remember { ctx.getSharedPreferences("tring_drafts", Context.MODE_PRIVATE) }
    val themePrefs = remember { ctx.getSharedPreferences("tring_chat_theme", Context.MODE_PRIVATE) }
    val pinPrefs = remember { ctx.getSharedPreferences("tring_pins", Context.MODE_PRIVATE) }
    val hidePrefs = remember { ctx.getSharedPreferences("tring_hidden", Context.MODE_PRIVATE) }
    // Built once per user key, with the drafts file as its backing store for drafts.
    val st = remember { ShellState(initialUser, draftPrefs) }
    // The sync job and the running balance are held at shell level, above OpenThread, so that the
    // helpers which open, leave and refresh chats all read and write the same job and the same
    // balance.
    val syncJob: MutableState<Job?> = remember { mutableStateOf(null) }
    val runningSafeBalance: MutableDoubleState = remember { mutableDoubleStateOf(0.0) }
    // The role is a build constant: "player" builds show the bookie chat as an ordinary thread,
    // and every other build shows the admin inbox in its place.
    val isPlayerRole = BuildConfig.APP_ROLE == "player"
    // Built once and passed to every chat-list fetch and reload below.
    val officialBookieConv = remember { officialBookieConversation() }
    bindShellSession(session)
    // Calls: the media engine, and the mic/camera permission with the call action waiting for it.
    val callEngine = remember { CallEngine(ctx) }
    val pendingCallPermissionAction = remember { mutableStateOf<(() -> Unit)?>(null) }
    // Whatever the permission dialog returns goes to onCallPermissionResult together with the call
    // action that is waiting for it.
    val callMediaPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        onCallPermissionResult(ctx, pendingCallPermissionAction, it)
    }
    // This sits above the callOnly return, so calls and push stay wired even in the call-only
    // activity. Its lambda refreshes the conversation list for a given id.
    ShellCallsAndPush(session, st, scope, ctx, callEngine, callMediaPermission, pendingCallPermissionAction, callOnly, onCallOnlyFinished) { id ->
        refreshConversations(st, isPlayerRole, officialBookieConv, id, scope, themePrefs, ctx, pinPrefs, session, syncJob, runningSafeBalance, hidePrefs)
    }
    // Returning here skips the polling and realtime effects below, so the call-only activity never
    // starts the chat-list loop.
    if (callOnly) {
        CallLayer(st, session, scope, ctx, callEngine, callMediaPermission, pendingCallPermissionAction, true, onCallOnlyFinished)
        return
    }

    // This startup runs in a fixed order: connection listener, E2EE keys, self reload, people,
    // folders, then the endless poll. It is composed before every early return below, so it keeps
    // running while a call, the scanner or a thread has the screen, and it stops only when the
    // shell leaves composition.
    LaunchedEffect(Unit) {
        session.onConnection { ok -> scope.launch { st.socketConnected = ok } }
        // MainShellE2eeEnsure builds an action that is invoked at once, so the keys are in place
        // before any chats load.
        MainShellE2eeEnsure(ctx, session)()
        // A fresh copy of the user replaces the state and the session copy and is persisted. A
        // null result leaves both unchanged.
        reloadSelfLatest(session)?.let { st.user = it; session.user = it; session.persistCurrent() }
        mainShellReloadPeople(scope, st, session)
        // If loading folders fails, the folder list is simply empty and startup goes on.
        st.folders = withContext(Dispatchers.IO) { runCatching { session.api.folders() }.getOrDefault(emptyList()) }
        // The chat list is polled; the open thread is refreshed with it.
        while (true) {
            // A successful fetch replaces the list and clears the error. A failed fetch keeps the
            // old list and sets listError, which brings up OfflineBanner.
            withContext(Dispatchers.IO) { runCatching { fetchConversations(isPlayerRole, officialBookieConv) } }
                .onSuccess { st.conversations = it; st.listError = null }
                .onFailure { st.listError = it.message ?: "Could not load chats" }
            // st.open is read again on every pass, so only the thread open at that moment is
            // refreshed, and the bookie conversation is skipped.
            st.open?.let { conv -> if (conv.id != BOOKIE_CONV_ID) st.putThread(conv.id, withContext(Dispatchers.IO) { reloadOpenThreadMessages(st, session, conv) }) }
            // Passes are five seconds apart. A failed pass does not end the loop.
            delay(5_000)
        }
    }

    // Realtime hub: new messages, typing, reactions and presence into the shell's state.
    LaunchedEffect(session) { listenRealtime(session, st, scope) { reloadChats(scope, st, isPlayerRole, officialBookieConv, session) } }

    // Whatever logoutCurrent returns (another account's user, or null) becomes the root user, so
    // logging out either switches accounts or returns to auth.
    fun logout() = onUser(session.logoutCurrent())
    val appPrefs = remember { ctx.getSharedPreferences("tring", Context.MODE_PRIVATE) }
    // Read from prefs once. After that, only the set-PIN path below keeps this copy in step with
    // the stored value.
    var lockPin by remember { mutableStateOf(appPrefs.getString("chat_lock_pin", null)) }
    // The flag is true for the first-time "set a PIN" prompt and false for an unlock.
    var pinEntry by remember { mutableStateOf<Pair<Conversation, Boolean>?>(null) }
    // The state object is kept as well as the delegate because DeleteConversationHandler receives
    // it and clears it itself.
    val pendingDeleteState = remember { mutableStateOf<Conversation?>(null) }
    var pendingDelete by pendingDeleteState
    var addFriend by remember { mutableStateOf(false) }
    var listFilter by remember { mutableStateOf(ListFilter.All) }
    val status = rememberStatusActions(st, session)
    // Keyed on addingAccount, so the saved-account list reloads whenever the add-account flow
    // opens or closes.
    var accounts by remember(st.addingAccount) { mutableStateOf(session.accounts()) }
    // Friends and requests reload when the Friends tab opens, stories when the Status tab does.
    LaunchedEffect(st.tab) {
        if (st.tab == Tab.Friends) mainShellReloadPeople(scope, st, session)
        if (st.tab == Tab.Status) loadStories(st, session)
    }
    // A single action object, shared by the back handler and the thread's back button.
    val leaveChat = LeaveChatAction(isPlayerRole, st, callOnly, syncJob, session, runningSafeBalance, scope, officialBookieConv)
    // A locked chat not yet unlocked in this shell goes through PinDialog instead. unlockedChats
    // lives only in ShellState, so the shell is rebuilt locked.
    fun openChat(c: Conversation) {
        if (c.chatLocked && c.id !in st.unlockedChats) st.pendingUnlock = c
        else openConversation(st, scope, themePrefs, ctx, pinPrefs, session, syncJob, runningSafeBalance, hidePrefs, c)
    }

    // Enabled only when there is something to close; otherwise the system handles back. The when
    // below closes one thing per press, in a fixed order: dialogs and sheets first, then the open
    // chat, then a profile section, then any other tab falls back to Chats. For example, with New
    // chat open over a thread, the first press closes only the dialog.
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
            st.open != null -> leaveChat()
            st.profileSection != null -> st.profileSection = null
            else -> st.tab = Tab.Chats
        }
    }

    // Builds the video or the voice action and invokes it at once. The literal false marks this as
    // a call from the full shell, not the call-only activity.
    fun startCall(c: Conversation, video: Boolean) =
        (if (video) StartVideoCallAction(c, callMediaPermission, scope, ctx, pendingCallPermissionAction, callEngine, st, session, false, onCallOnlyFinished)
        else StartVoiceCallAction(c, callMediaPermission, scope, ctx, pendingCallPermissionAction, callEngine, st, session, false, onCallOnlyFinished))()
    // If directConversation returns null, no call is started and nothing is shown.
    fun callUser(userId: String, video: Boolean) = scope.launch { directConversation(st, session, ctx, userId)?.let { startCall(it, video) } }
    // From here on, each return hands the whole screen to one layer, so this order is the
    // priority: live call, adding an account, scanner, group info, admin bookie inbox, open
    // thread, tabs. Anything composed after a return that fires is not shown.
    if (st.incomingCall != null || st.activeCall != null) {
        CallLayer(st, session, scope, ctx, callEngine, callMediaPermission, pendingCallPermissionAction, false, onCallOnlyFinished)
        return
    }
    if (st.addingAccount) {
        // The user handed to this lambda is ignored; finishAddingAccount works from the session
        // instead.
        AuthEntry(session, adding = true, onCancel = { st.addingAccount = false }) { finishAddingAccount(st, session, onUser) }
        return
    }
    // The scanner closes before the scanned id is used, so a slow lookup does not keep the camera
    // screen open.
    if (st.showQrScanner) {
        // A scanned ID card holds TRINGCHAT:<public id>; the chat with that user opens.
        QrScannerScreen("Scan a QR code", onResult = { text ->
            st.showQrScanner = false
            OpenScannedUserAction(scope, ctx, session, st, isPlayerRole, officialBookieConv, themePrefs, pinPrefs, syncJob, runningSafeBalance, hidePrefs)(text.trim().removePrefix("TRINGCHAT:"))
        }, onClose = { st.showQrScanner = false })
        // Text without the TRINGCHAT: prefix is passed through trimmed and otherwise unchanged.
        return
    }
    // Group info over the shell (the chat thread shows it too) while showChatInfo is set.
    st.open?.takeIf { st.showChatInfo && it.type == "GROUP" }?.let { conv ->
        GroupInfoPanel(st, session, conv, themePrefs, isPlayerRole, officialBookieConv)
        // Group info shows only for GROUP chats. For a direct chat, showChatInfo falls through to
        // the thread, which shows its own info.
        return
    }
    // The bookie's side (admin flavour): the pinned bookie chat opens the player inbox.
    if (!isPlayerRole && st.open?.id == BOOKIE_CONV_ID) {
        // Only in non-player builds. A player build instead falls through and shows the bookie
        // chat as a normal thread.
        Box(Modifier.fillMaxSize().background(PageBg).systemBarsPadding()) { BookieAdminInbox() }
        return
    }
    // Any other open conversation fills the screen, and its back button runs leaveChat.
    st.open?.let { conv ->
        OpenThread(st, session, conv, themePrefs, pinPrefs, hidePrefs, isPlayerRole, officialBookieConv, runningSafeBalance,
            onBack = leaveChat) { video -> startCall(conv, video) }
        return
    }
    Column(Modifier.fillMaxSize().background(PageBg).systemBarsPadding()) {
        // The banner appears when the realtime socket is down or the last poll failed, and retry
        // runs the same reload as pull-to-refresh.
        if (!st.socketConnected || st.listError != null) OfflineBanner(st) { reloadChats(scope, st, isPlayerRole, officialBookieConv, session) }
        // The weight gives the tab content all the height left above the bottom bar.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when (st.tab) {
                Tab.Chats, Tab.Groups -> Column {
                    // Settings, Starred and Security all land on the Profile tab; the last two
                    // also open a section there.
                    ShellTopBar(
                        onSettings = { st.tab = Tab.Profile },
                        onStarred = { st.tab = Tab.Profile; st.profileSection = ProfileSection.Starred },
                        onNewChat = { st.newChat = true },
                        onNewGroup = { st.newGroup = true },
                        onSecurity = { st.tab = Tab.Profile; st.profileSection = ProfileSection.Security },
                        onCamera = { st.showQrScanner = true },
                    )
                    // The story tray shows only on Chats, and only when there are stories to show.
                    if (st.tab == Tab.Chats && st.stories.isNotEmpty()) StatusTray(
                        st.stories, st.user, onPost = status::post, onViewed = status::viewed, onReply = status::reply, storyViewers = st.storyViewers,
                        onLoadViewers = status::loadViewers, onPickCamera = status::pickCamera, onPickGallery = status::pickGallery, onPickVideo = status::pickVideo,
                        pendingMedia = st.statusPending, pendingIsVideo = st.statusPendingVideo, onClearPending = status::clearPending,
                        onDelete = status::delete, onLike = status::like,
                    )
                    // Changing the filter clears the selected folder. Pin, archive and mute send
                    // the opposite of the current flag. A failed mute shows a toast, but the list
                    // still reloads. Locking with no PIN stored opens PIN setup first; with a PIN
                    // stored, it toggles the lock directly.
                    ChatList(
                        st.conversations, st.drafts, st.typingIds, st.folders, listFilter, { listFilter = it; st.selectedFolderId = null },
                        st.selectedFolderId, { st.selectedFolderId = it }, searching = true, onOpen = ::openChat,
                        onPin = { c -> scope.launch { pinConversationAndReload(scope, session, c, !c.isPinned, st, isPlayerRole, officialBookieConv) } },
                        onArchive = { c -> scope.launch { archiveConversationAndReload(scope, session, c, !c.isArchived, st, isPlayerRole, officialBookieConv) } },
                        onDelete = { c -> pendingDelete = c },
                        onMute = { c -> scope.launch { muteConversationInBackground(session, c, !c.isMuted).onFailure { InfoToast(ctx, it.message ?: "Failed") }; reloadChats(scope, st, isPlayerRole, officialBookieConv, session) } },
                        onLock = { c -> if (lockPin.isNullOrBlank()) pinEntry = c to true else SetChatLockedAction(st, scope, ctx, session, isPlayerRole, c)(!c.chatLocked) },
                        onSavedMessages = { scope.launch { openSavedMessages(ctx, st, session, scope, isPlayerRole, officialBookieConv, themePrefs, pinPrefs, syncJob, runningSafeBalance, hidePrefs) } },
                        onNewFolder = { name -> scope.launch { addCreatedFolder(st, ctx, session, name) } },
                        onRefresh = { reloadChats(scope, st, isPlayerRole, officialBookieConv, session) },
                        onPlus = { st.plusOpen = true }, groupsOnly = st.tab == Tab.Groups,
                    )
                }
                Tab.Status -> {
                    StatusScreen(
                        st.user, st.stories, onPost = status::post, onViewed = status::viewed, onReply = status::reply, onPrivacy = status::privacy,
                        statusPrivacy = st.statusPrivacy, viewers = st.storyViewers, onLoadViewers = status::loadViewers, onPickCamera = status::pickCamera,
                        onPickGallery = status::pickGallery, onPickVideo = status::pickVideo, pendingMedia = st.statusPending, pendingIsVideo = st.statusPendingVideo,
                        onClearPending = status::clearPending, showTitle = true, onDelete = status::delete, openComposer = st.openStatusComposer,
                        onComposerConsumed = { st.openStatusComposer = false }, onLike = status::like,
                    )
                    // The privacy sheet is drawn on top of the status screen, not in place of it.
                    if (st.statusPrivacyOpen) StatusPrivacySheet(st.friends, st.statusExceptIds, status::saveExcept) { st.statusPrivacyOpen = false }
                }
                // Calls are placed by the other user's id, so a new call goes through the direct
                // conversation, not the old call record.
                Tab.Calls -> CallsScreen(st.calls, onCall = { row, video -> callUser(row.otherId, video) }, showTitle = true)
                // Live presence overrides the stored online flag through copies, so friends
                // missing from the presence map keep their stored value.
                Tab.Friends -> FriendsScreen(
                    st.friends.map { f -> st.presence[f.user.id]?.let { f.copy(user = f.user.copy(isOnline = it)) } ?: f }, st.requests,
                    onOpen = { u -> openUserChat(scope, st, session, isPlayerRole, officialBookieConv, themePrefs, ctx, pinPrefs, syncJob, runningSafeBalance, hidePrefs, u) },
                    onAdd = { addFriend = true },
                    onAccept = { r -> scope.launch { acceptFriendAndReload(ctx, session, r, scope, st) } },
                    onDecline = { r -> scope.launch { declineFriendAndReload(ctx, session, r, scope, st) } },
                    onVoice = { callUser(it.id, false) }, onVideo = { callUser(it.id, true) },
                    onInfo = { u -> scope.launch { directConversation(st, session, ctx, u.id)?.let { openChat(it); st.showChatInfo = true } } },
                    onBlock = { st.pendingBlock = it }, onReport = { st.pendingReport = it },
                )
                // The current account is left out of the switch list. After a switch the list is
                // read again from the session.
                Tab.Profile -> ProfileScreen(
                    st.user, onLogout = ::logout, onOpen = { st.profileSection = it }, onShowId = { st.showIdCard = true },
                    accounts = accounts.map { it.user }.filter { it.id != st.user.id },
                    onPickUser = { u -> scope.launch { switchAccount(session, ctx, u, onUser); accounts = session.accounts() } },
                    onAddAccount = { st.addingAccount = true }, onOpenAdmin = { st.tab = Tab.Admin },
                )
                // Before moving to a user or a thread, the current admin section is saved in
                // adminReturn, so that screen has a section to go back to.
                Tab.Admin -> adminScreenContent(
                    session.api, st.adminSection, { st.adminSection = it }, st.adminUserId, st.adminUserName, st.adminConvId, st.adminConvTitle, st.adminReturn,
                    onOpenUser = { id, name -> st.adminReturn = st.adminSection; st.adminUserId = id; st.adminUserName = name; st.adminSection = AdminSection.User },
                    onOpenThread = { id, t -> st.adminReturn = st.adminSection; st.adminConvId = id; st.adminConvTitle = t; st.adminSection = AdminSection.Thread },
                    onBack = { st.tab = Tab.Profile },
                )
                else -> Unit
            }
            // The ID card uses the Qr profile section and takes precedence over any other open
            // section.
            val section = if (st.showIdCard) ProfileSection.Qr else st.profileSection
            // The section page covers the tab content inside the same Box, and its back action
            // clears both the card flag and the section.
            if (section != null) Box(Modifier.fillMaxSize().background(PageBg)) {
                ProfileSectionPage(
                    section, st.user, session.api, onBack = { st.showIdCard = false; st.profileSection = null },
                    onOpenRoom = { id, messageId -> st.profileSection = null; st.jumpToMsg = messageId; OpenConversationByIdAction(st, scope, isPlayerRole, officialBookieConv, themePrefs, ctx, pinPrefs, session, syncJob, runningSafeBalance, hidePrefs)(id) },
                    onLogout = ::logout, onUserUpdated = { u -> st.user = u; session.user = u; session.persistCurrent() }, onOpenSection = { st.profileSection = it },
                )
            }
        }
        ShellBottomBar(st)
    }
    // The plus sheet is always composed and shows or hides by plusOpen. Its Status entry also asks
    // the status screen to open its composer.
    PlusActionSheet(
        st.plusOpen, { st.plusOpen = false }, onScan = { st.showQrScanner = true }, onEnterId = { st.searchOpen = true }, onNewChat = { st.newChat = true },
        onNewGroup = { st.newGroup = true }, onStatus = { st.tab = Tab.Status; st.openStatusComposer = true }, onFriends = { st.tab = Tab.Friends },
    )
    // The search sheet (Enter ID): one field for a user's ID; its button opens the chat with that user.
    if (st.searchOpen) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        // Remembered inside the conditional block, so the typed id is dropped whenever the sheet
        // closes.
        var id by remember { mutableStateOf("") }
        Column(Modifier.fillMaxWidth().background(SurfaceBg).padding(16.dp)) {
            FormField(id, { id = it }, "User ID")
            // The button stays disabled for blank input, and the id is trimmed before the chat is
            // looked up.
            TextButton({ StartChatByIdAction(st, scope, session, isPlayerRole, officialBookieConv, themePrefs, ctx, pinPrefs, syncJob, runningSafeBalance, hidePrefs)(id.trim()) },
                enabled = id.isNotBlank()) { Text("Start chat") }
        }
    }
    // This dialog sends friend requests: the search runs on IO, and picking a user closes the
    // dialog and reports the result as a toast.
    NewChatDialog(addFriend, { addFriend = false }, { q -> withContext(Dispatchers.IO) { searchUsersOrEmpty(session, q) } }) { u ->
        addFriend = false
        scope.launch {
            withContext(Dispatchers.IO) { runCatching { session.api.friendRequest(u.id) } }
                .onSuccess { InfoToast(ctx, "Friend request sent to ${u.fullName}") }.onFailure { InfoToast(ctx, it.message ?: "Could not send the request") }
        }
    }
    // The same dialog, used for starting a chat. Picking a user goes to NewChatUserHandler instead
    // of a friend request.
    NewChatDialog(
        st.newChat, { st.newChat = false }, { q -> withContext(Dispatchers.IO) { searchUsersOrEmpty(session, q) } },
        NewChatUserHandler(st, scope, session, isPlayerRole, officialBookieConv, themePrefs, ctx, pinPrefs, syncJob, runningSafeBalance, hidePrefs),
    )
    // The dialog shows while a chat is waiting to be deleted. Delete passes the state to the
    // handler, and Cancel clears it here.
    pendingDelete?.let { c ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null }, title = { Text("Delete this chat?") },
            text = { Text("Messages in ${c.displayName} will be removed from your chat list.") },
            confirmButton = {
                TextButton(DeleteConversationHandler(isPlayerRole, ctx, st, session, c, true, scope, officialBookieConv, pendingDeleteState)) { Text("Delete") }
            },
            dismissButton = { TextButton({ pendingDelete = null }) { Text("Cancel") } },
        )
    }
    // A locked chat opens after its PIN; the first lock sets the PIN.
    (st.pendingUnlock?.let { it to false } ?: pinEntry)?.let { (c, setting) ->
        PinDialog(if (setting) "Set a PIN for locked chats" else "Enter PIN to open ${c.displayName}", onDismiss = { st.pendingUnlock = null; pinEntry = null }) { pin ->
            when {
                // The first PIN is saved to the app prefs and to the local copy, and then the chat
                // that asked for it is locked. A pending unlock takes precedence over setup when
                // both are set.
                setting -> { appPrefs.edit().putString("chat_lock_pin", pin).apply(); lockPin = pin; pinEntry = null; SetChatLockedAction(st, scope, ctx, session, isPlayerRole, c)(true) }
                // The chat is added to unlockedChats before openChat runs, so the lock check in
                // openChat passes this time.
                pin == lockPin -> { st.pendingUnlock = null; st.unlockedChats = st.unlockedChats + c.id; openChat(c) }
                else -> InfoToast(ctx, "Wrong PIN")
            }
        }
    }
    // Drawn after the tab content, so the update prompt appears over it.
    AppUpdatePrompt(session, st)
    // Creating a group goes to NewGroupHandler; joining goes to the link action, which receives
    // the pasted link.
    if (st.newGroup) NewGroupDialog(
        friends = st.friends, onDismiss = { st.newGroup = false },
        onCreate = NewGroupHandler(st, scope, session, ctx, isPlayerRole, officialBookieConv, themePrefs, pinPrefs, syncJob, runningSafeBalance, hidePrefs),
        // A pasted invite link ends in its token (…/join-group/<token>).
        onJoin = JoinGroupByLinkAction(st, scope, ctx, session, isPlayerRole, officialBookieConv, themePrefs, pinPrefs, syncJob, runningSafeBalance, hidePrefs),
    )
    // Composed last, so block and report confirmations appear above everything else in the shell.
    BlockReportDialogs(st, session)
}

/** Asks for a 4-digit PIN. */
@Composable
private fun PinDialog(title: String, onDismiss: () -> Unit, onPin: (String) -> Unit) {
    // Kept for as long as the dialog is shown. Each new dialog starts empty.
    var pin by remember { mutableStateOf("") }
    // Only digits are kept, at most four, and OK is enabled only with exactly four. The entry is
    // cleared after each submit, so after a wrong PIN the user starts again.
    AlertDialog(
        onDismissRequest = onDismiss, title = { Text(title) },
        text = { FormField(pin, { v -> pin = v.filter { it.isDigit() }.take(4) }, "PIN") },
        confirmButton = { TextButton({ onPin(pin); pin = "" }, enabled = pin.length == 4) { Text("OK") } },
        dismissButton = { TextButton(onDismiss) { Text("Cancel") } },
    )
}

/** "You're offline" with a retry, shown while the hub is down or the chat list fails to load. */
@Composable
private fun OfflineBanner(st: ShellState, onRetry: () -> Unit) {
    // Shown above the tab content, inside the shell column.
    Column(Modifier.fillMaxWidth().background(SurfaceBg).padding(horizontal = 16.dp, vertical = 8.dp)) {
        Text(stringResource(R.string.offline_title), color = Emerald)
        // The actual load error is shown in preference to the generic offline text.
        Text(st.listError ?: stringResource(R.string.offline_body), color = TextMuted)
        TextButton(onRetry) { Text(stringResource(R.string.retry), color = Emerald) }
    }
}

@Composable
private fun ShellBottomBar(st: ShellState) {
    // The Admin tab appears only for users whose role is "ADMIN". Every other tab is always
    // listed.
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
                        // The missed-call count appears on the Calls icon only when it is above
                        // zero.
                        if (tab == Tab.Calls && st.missedCount > 0) Text("${st.missedCount}", color = androidx.compose.ui.graphics.Color.Red)
                    }
                },
                label = { Text(tab.name) },
                colors = NavigationBarItemDefaults.colors(selectedIconColor = Emerald, selectedTextColor = Emerald, unselectedIconColor = TextMuted, unselectedTextColor = TextMuted),
            )
        }
    }
}

/**
 * Chats, Status, Calls and Profile switch to a filled icon when selected. Groups, Friends and
 * Admin always use the same icon.
 */
private fun tabIcon(tab: Tab, selected: Boolean): Int = when (tab) {
    Tab.Chats -> if (selected) R.drawable.ic_nav_chats_fill else R.drawable.ic_nav_chats
    Tab.Groups -> R.drawable.ic_nav_groups
    Tab.Status -> if (selected) R.drawable.ic_nav_status_fill else R.drawable.ic_nav_status
    Tab.Calls -> if (selected) R.drawable.ic_nav_calls_fill else R.drawable.ic_nav_calls
    Tab.Friends -> R.drawable.ic_nav_friends
    Tab.Profile -> if (selected) R.drawable.ic_nav_profile_fill else R.drawable.ic_nav_profile
    Tab.Admin -> R.drawable.ic_nav_admin
}

/** The open chat with its media, voice-note, call and viewer callbacks, and the overlays they raise. */
@Composable
private fun OpenThread(
    st: ShellState, session: Session, conv: Conversation, themePrefs: SharedPreferences, pinPrefs: SharedPreferences,
    hidePrefs: SharedPreferences, isPlayerRole: Boolean, officialBookieConv: Conversation, runningSafeBalance: MutableDoubleState,
    onBack: () -> Unit, onCall: (video: Boolean) -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // These overlay states are keyed on the conversation id, so switching chats clears any pending
    // GIF, viewer, PDF or tile.
    val gifTitle = remember(conv.id) { mutableStateOf<String?>(null) }
    val gifReply = remember(conv.id) { mutableStateOf<ChatMessage?>(null) }
    val gifError = remember(conv.id) { mutableStateOf<ChatMessage?>(null) }
    val viewerIndex = remember(conv.id) { mutableStateOf<Int?>(null) }
    val viewerOverride = remember(conv.id) { mutableStateOf<MediaViewerItem?>(null) }
    val pdfMsg = remember(conv.id) { mutableStateOf<ChatMessage?>(null) }
    // Rebuilt on every recomposition from the current messages, so the viewer follows the polled
    // thread.
    val viewerItems = threadViewerItems(st.messages)
    val bettingTile = remember(conv.id) { mutableStateOf<AttachKind?>(null) }
    // Both the normal release and the locked send/cancel buttons end here, with send telling
    // whether to post the note.
    fun endVoice(send: Boolean) = finishVoiceNote(st, ctx, scope, session, conv, send)
    // The player's bookie chat: the thread menu's "My Profile & Edit Name"; the name saved with the bookie becomes mine here too.
    val onUpdateProfileName = { name: String -> st.user = st.user.copy(fullName = name); session.user = st.user; session.persistCurrent() }
        .takeIf { isPlayerRole && conv.id == BOOKIE_CONV_ID }
    // onUpdateProfileName is null outside the player's bookie chat, and the bookie profile dialog
    // then gets a no-op. A user id that is not numeric is passed to the betting dialogs as 0.
    ChatThreadScreen(
        st, session, conv, themePrefs, pinPrefs, hidePrefs, isPlayerRole, officialBookieConv, onBack,
        onVoiceCall = { onCall(false) }, onVideoCall = { onCall(true) },
        onCallLink = { copyCallLink(conv.id, false, session, ctx, scope) },
        onAttach = rememberAttachHandler(st, session, conv) { bettingTile.value = it },
        onGif = GifPickHandler(conv, st, session, scope, isPlayerRole, themePrefs, gifTitle, ctx, runningSafeBalance, gifReply, gifError, false, officialBookieConv),
        onSendRich = ScheduleSendHandler(conv, st, session, scope, isPlayerRole, themePrefs, gifTitle, ctx, runningSafeBalance, gifReply, gifError, false, officialBookieConv),
        onSticker = { s -> scope.launch { sendSticker(st, ctx, session, conv, s) } },
        onVoiceStart = { startVoiceNote(st, ctx) }, onVoiceEnd = { endVoice(it) }, onVoiceLock = { st.voiceLocked = true },
        onVoiceCancelHint = { st.voiceCancelling = it }, onVoiceLockedSend = { endVoice(true) }, onVoiceLockedCancel = { endVoice(false) },
        onOpenMedia = { m ->
            if (m.viewOnce && !m.mine) ViewOnceHandler(scope, { openViewOnce(st, session, ctx, scope, it) }, viewerItems, viewerOverride, viewerIndex)(m)
            else OpenMessageHandler(viewerItems, viewerItems, pdfMsg, viewerOverride, viewerIndex)(m)
        },
        onUpdateProfileName = onUpdateProfileName, updateDialog = { info, dismiss -> AppUpdateDialog(info, dismiss) },
        matkaDialogs = { rateCard, charts, adminRates, profile ->
            if (rateCard.value) RateCardDialog { rateCard.value = false }
            if (charts.value) ChartsDialog { charts.value = false }
            // The edited rate card goes to the open chat.
            if (adminRates.value) AdminRatesManagerDialog(onDismiss = { adminRates.value = false }) { text ->
                scope.launch {
                    // The send runs on IO, and the message the server returns is appended locally
                    // without waiting for the next poll.
                    withContext(Dispatchers.IO) { runCatching { sendReply(session, conv.id, text, st) } }
                        .onSuccess { sent -> st.messages = st.messages + sent }.onFailure { InfoToast(ctx, it.message ?: "Could not send the rate card") }
                }
            }
            if (profile.value) BookieProfileDialog(session.user?.id?.toIntOrNull() ?: 0, session.token.orEmpty(), runningSafeBalance.doubleValue, { profile.value = false }, onUpdateProfileName ?: {})
        },
    )
    // Drawn after the thread so the media overlays cover it.
    ChatMediaOverlays(st, session, conv)
    // The viewer opens from viewerIndex or viewerOverride, and PDFs open from pdfMsg.
    ThreadMediaViewer(viewerItems, viewerOverride, viewerIndex, pdfMsg)
    // The running balance is the shell's shared state, so a synced balance is still there on the
    // next opening.
    BettingTiles(bettingTile, session.user?.id?.toIntOrNull() ?: 0, session.token.orEmpty(), runningSafeBalance)
}

/**
 * The attach sheet's betting tiles: the bet-slip drawer (Matka Bet), deposit (Pay/QR), withdrawal
 * and the rate card. The wallet balance is synced from the bookie's history when one opens.
 */
@Composable
private fun BettingTiles(tile: MutableState<AttachKind?>, uid: Int, token: String, balance: MutableDoubleState) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // These states are remembered before the early return, so loaded markets and the chosen market
    // stay when a tile closes and opens again.
    val markets = remember { mutableStateOf(emptyList<MatkaMarket>()) }
    val market = remember { mutableStateOf<MatkaMarket?>(null) }
    // No tile selected means nothing is drawn.
    val kind = tile.value ?: return
    val close = { tile.value = null }
    // Runs again whenever the tile kind changes. The balance updates only on a successful sync.
    // Markets are fetched only for the Game tile.
    LaunchedEffect(kind) {
        withContext(Dispatchers.IO) { syncBookieChatResult(uid, token) }.onSuccess { balance.doubleValue = it.first }
        if (kind == AttachKind.Game) markets.value = withContext(Dispatchers.IO) { fetchOpenMarkets() }
    }
    when (kind) {
        AttachKind.Game -> SmartMatkaDrawer(markets.value, market.value, { market.value = it }, balance.doubleValue, onDismiss = close,
            onSendSlip = { m, session, items ->
                scope.launch(Dispatchers.Main) {
                    // A successful send closes the drawer. A failed one leaves it open so the slip
                    // can be sent again.
                    withContext(Dispatchers.IO) { sendBetSlipRequest(m, session, items, uid, token) }
                        .onSuccess { close(); InfoToast(ctx, "Bet slip sent") }.onFailure { InfoToast(ctx, it.message ?: "Could not send the slip") }
                }
            },
            onRefresh = { scope.launch { markets.value = withContext(Dispatchers.IO) { fetchOpenMarkets() } } })
        // The deposit, withdrawal and rate-card tiles all close through the same reset to null.
        AttachKind.Payment -> DepositDialog(token, close)
        AttachKind.Withdraw -> WithdrawalDialog(token, balance.doubleValue, close)
        AttachKind.RateCard -> RateCardDialog(close)
        else -> {}
    }
}
