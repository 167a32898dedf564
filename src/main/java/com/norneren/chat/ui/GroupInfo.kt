/*
 * Shows a group's info page and wires its actions to the group helpers. GroupInfoPanel reads
 * ShellState and loads the info, invite link and shared media each time conv.id changes. Until the
 * loaded info matches the conversation, it shows a fallback built from the Conversation. It passes
 * everything to GroupInfoScreen, whose callbacks launch suspend helpers on a Main-dispatched
 * scope. GroupInfoScreen keeps only local dialog state (open editor, picker, member menu,
 * add-members selection, leave confirmation) and reports every change through its callbacks. The
 * launch functions at the end wrap a helper in scope.launch for the callback classes and return at
 * once.
 */
package com.norneren.chat.ui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norneren.chat.Session
import com.norneren.chat.data.ChatMedia
import com.norneren.chat.data.ChatMessage
import com.norneren.chat.data.Conversation
import com.norneren.chat.data.FriendRow
import com.norneren.chat.data.GroupInfo
import com.norneren.chat.ui.components.FormField
import com.norneren.chat.ui.components.UserAvatar
import com.norneren.chat.ui.components.timeHm
import com.norneren.chat.ui.theme.Emerald
import com.norneren.chat.ui.theme.OnSurface
import com.norneren.chat.ui.theme.PageBg
import com.norneren.chat.ui.theme.TextMuted
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val GroupWallpapers = listOf("" to "Default", "#FFE7F6EC" to "Mint", "#FFE3F2FD" to "Sky", "#FFFFF3E0" to "Sand", "#FF1E1E1E" to "Night")
private val GroupTimers = listOf(0 to "Off", 86_400 to "24 hours", 604_800 to "7 days", 7_776_000 to "90 days")
/**
 * Color for destructive entries: removing a member and exiting the group.
 */
private val Danger = Color(0xFFDC2626)

/**
 * Group info: icon, name, description, shared media, starred and pinned messages, chat settings,
 * the invite link and the members. Admins (info.myRole == "ADMIN") may edit, add, remove, promote
 * and reset the link; everyone may copy/share the link, export the chat and leave.
 */
@Composable
fun GroupInfoScreen(
    info: GroupInfo,
    loading: Boolean,
    myId: String,
    friends: List<FriendRow>,
    disappearingSeconds: Int,
    inviteLink: String,
    media: List<ChatMedia>,
    onlineCount: Int,
    starred: List<ChatMessage>,
    pinned: List<ChatMessage>,
    muted: Boolean,
    onBack: () -> Unit,
    onRename: (String) -> Unit,
    onDescription: (String) -> Unit,
    onCopyLink: () -> Unit,
    onIcon: (Uri) -> Unit,
    onAddMembers: (List<String>) -> Unit,
    onSetRole: (userId: String, role: String) -> Unit,
    onResetLink: () -> Unit,
    onLeave: () -> Unit,
    onExport: () -> Unit,
    onRemoveMember: (String) -> Unit,
    onMute: (Boolean) -> Unit,
    onDisappearing: (Int) -> Unit,
    onShareLink: () -> Unit,
    onWallpaper: (String) -> Unit,
    wallpaper: String,
    chatPinned: Boolean,
    onPin: (Boolean) -> Unit,
    onOpenMessage: (String) -> Unit,
) {
    // Exact match on "ADMIN"; any other role, including null, gets the read-only view.
    val admin = info.myRole == "ADMIN"
    // The open editor ("name" / "description"), its text, and the other pickers and confirmations.
    var editing by remember { mutableStateOf<String?>(null) }
    // One buffer serves both editors. Each opener seeds it with the current value before setting
    // editing.
    var text by remember { mutableStateOf("") }
    var picker by remember { mutableStateOf<String?>(null) }
    // Exit needs this confirmation; the Exit text never calls onLeave directly.
    var confirmLeave by remember { mutableStateOf(false) }
    // Holds the id of the one member whose dropdown is open, or null when none is.
    var memberMenu by remember { mutableStateOf<String?>(null) }
    // Kept as MutableState objects, not delegates, so they can be handed to
    // AddMembersConfirmButton at the confirm step.
    val showAddMembers = remember { mutableStateOf(false) }
    val addSelected = remember { mutableStateOf<Set<String>>(emptySet()) }
    // GetContent returns null when the user backs out, and that case is ignored.
    val pickIcon = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null) onIcon(uri) }

    // Every section, including the full member list, sits in one column that scrolls as a whole.
    Column(Modifier.fillMaxSize().background(PageBg).verticalScroll(rememberScrollState())) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = OnSurface) }
            Text("Group info", color = OnSurface, fontWeight = FontWeight.SemiBold, fontSize = 18.sp)
        }
        // The bar is only drawn on top. The rest of the page still renders from the current info
        // while loading.
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth(), color = Emerald)
        Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            UserAvatar(info.title, info.avatar, 96.dp)
            if (admin) Text("Change group icon", Modifier.clickable { pickIcon.launch("image/*") }.padding(6.dp), color = Emerald, fontSize = 13.sp)
            Text(info.title, color = OnSurface, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
            // With 5 members and 2 online this reads "Group · 5 members · 2 online". A count of 0
            // drops the online part.
            Text("Group · ${info.members.size} members" + if (onlineCount > 0) " · $onlineCount online" else "", color = TextMuted)
            // Seeds the buffer with the current title so the editor opens prefilled.
            if (admin) Text("Edit name", Modifier.clickable { text = info.title; editing = "name" }.padding(6.dp), color = Emerald, fontSize = 13.sp)
        }
        // Non-admins cannot open the editor because clickable is disabled for them. A blank
        // description shows a muted placeholder that differs by role.
        Text(
            info.description.ifBlank { if (admin) "Add group description" else "No description" },
            Modifier.fillMaxWidth().clickable(enabled = admin) { text = info.description; editing = "description" }.padding(16.dp, 8.dp),
            color = if (info.description.isBlank()) TextMuted else OnSurface,
        )
        // This header always shows with its count, even for 0. Each item uses its file name, or
        // the lowercased type when the name is blank.
        Section("Media, links and docs (${media.size})")
        media.forEach { m -> Text("📎 ${m.fileName.ifBlank { m.type.lowercase() }} · ${timeHm(m.createdAt)}", Modifier.padding(16.dp, 4.dp), color = OnSurface, fontSize = 14.sp) }
        // Starred and pinned headers appear only when their lists are non-empty.
        if (starred.isNotEmpty()) Section("Starred messages")
        starred.forEach { m -> MessageLine(m, onOpenMessage) }
        if (pinned.isNotEmpty()) Section("Pinned messages")
        pinned.forEach { m -> MessageLine(m, onOpenMessage) }
        Section("Settings")
        SwitchLine("Mute notifications", muted, onMute)
        SwitchLine("Pin chat", chatPinned, onPin)
        // An unlisted value falls back to the raw seconds, for example 3600 shows as "3600s".
        ActionLine("Disappearing messages: ${GroupTimers.firstOrNull { it.first == disappearingSeconds }?.second ?: "${disappearingSeconds}s"}") { picker = "timer" }
        // An unknown wallpaper code is shown as is instead of a label.
        ActionLine("Wallpaper: ${GroupWallpapers.firstOrNull { it.first == wallpaper }?.second ?: wallpaper}") { picker = "wallpaper" }
        ActionLine("Export chat", onClick = onExport)
        Section("Invite via link")
        if (inviteLink.isNotBlank()) Text(inviteLink, Modifier.padding(16.dp, 4.dp), color = TextMuted, fontSize = 13.sp)
        ActionLine("Copy link", onClick = onCopyLink)
        ActionLine("Share link", onClick = onShareLink)
        // Copying and sharing are open to all, but resetting is admin-only.
        if (admin) ActionLine("Reset link", onClick = onResetLink)
        Section("${info.members.size} members")
        // Clears the earlier selection so each opening of the dialog starts empty.
        if (admin) ActionLine("Add members", Emerald) { addSelected.value = emptySet(); showAddMembers.value = true }
        // Admins first, then by name; a tap on another member opens the admin's actions for them.
        info.members.sortedWith(compareBy({ it.role != "ADMIN" }, { it.fullName.lowercase() })).forEach { m ->
            Row(
                Modifier.fillMaxWidth().clickable(enabled = admin && m.id != myId) { memberMenu = m.id }.padding(16.dp, 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Avatar with online state from the member record itself, not the panel's presence
                // map.
                UserAvatar(m.fullName, m.profilePhoto, 40.dp, m.isOnline)
                // The current user is shown as "You", matched by id against myId.
                Text(if (m.id == myId) "You" else m.fullName, Modifier.padding(start = 12.dp).weight(1f), color = OnSurface)
                if (m.role == "ADMIN") Text("Group admin", color = Emerald, fontSize = 12.sp)
                // Each row has its own menu, open only for the memberMenu id. The row's clickable
                // is disabled for non-admins and for the user's own row, so only an admin can open
                // it, and only for others.
                DropdownMenu(memberMenu == m.id, { memberMenu = null }) {
                    val isAdmin = m.role == "ADMIN"
                    // Toggles the role: an admin is set to MEMBER, anyone else to ADMIN. The menu
                    // closes before the callback runs.
                    DropdownMenuItem({ Text(if (isAdmin) "Dismiss as admin" else "Make group admin") }, { memberMenu = null; onSetRole(m.id, if (isAdmin) "MEMBER" else "ADMIN") })
                    DropdownMenuItem({ Text("Remove ${m.fullName}", color = Danger) }, { memberMenu = null; onRemoveMember(m.id) })
                }
            }
        }
        Text("Exit group", Modifier.fillMaxWidth().clickable { confirmLeave = true }.padding(16.dp, 18.dp), color = Danger, fontWeight = FontWeight.SemiBold)
    }

    // The kind of editor is captured as what, so the dialog and Save act on the one that was
    // opened.
    editing?.let { what ->
        AlertDialog(
            onDismissRequest = { editing = null },
            title = { Text(if (what == "name") "Group name" else "Group description") },
            text = { FormField(text, { text = it }, if (what == "name") "Name" else "Description") },
            confirmButton = {
                TextButton({
                    // The dialog closes first, then trimmed text is sent, so "  Team  " becomes
                    // "Team". Save is disabled only for a blank name, so an empty description can
                    // be saved.
                    editing = null
                    if (what == "name") onRename(text.trim()) else onDescription(text.trim())
                }, enabled = what != "name" || text.isNotBlank()) { Text("Save") }
            },
            dismissButton = { TextButton({ editing = null }) { Text("Cancel") } },
        )
    }
    // Timer seconds are turned into strings so both pickers share one (code, label) list. A timer
    // code is parsed back with toInt on pick.
    picker?.let { which ->
        val options = if (which == "timer") GroupTimers.map { it.first.toString() to it.second } else GroupWallpapers
        AlertDialog(
            onDismissRequest = { picker = null },
            title = { Text(if (which == "timer") "Disappearing messages" else "Wallpaper") },
            text = {
                Column { options.forEach { (code, label) -> ActionLine(label) { picker = null; if (which == "timer") onDisappearing(code.toInt()) else onWallpaper(code) } } }
            },
            confirmButton = { TextButton({ picker = null }) { Text("Cancel") } },
        )
    }
    // Only friends who are not yet members are offered.
    if (showAddMembers.value) {
        // Turned into a set once for the membership checks below.
        val members = info.members.map { it.id }.toSet()
        AlertDialog(
            onDismissRequest = { showAddMembers.value = false },
            title = { Text("Add members") },
            text = {
                Column {
                    // With friends {a, b} and members {a}, only b is listed.
                    val candidates = friends.filter { it.user.id !in members }
                    if (candidates.isEmpty()) Text("All your friends are already in this group.", color = TextMuted)
                    candidates.forEach { f ->
                        val id = f.user.id
                        // A tap toggles the id: it is removed if already picked, otherwise added.
                        Row(Modifier.fillMaxWidth().clickable { addSelected.value = addSelected.value.let { if (id in it) it - id else it + id } }, verticalAlignment = Alignment.CenterVertically) {
                            // A null onCheckedChange leaves the row's clickable as the only way to
                            // toggle.
                            Checkbox(id in addSelected.value, null)
                            Text(f.user.fullName, color = OnSurface)
                        }
                    }
                }
            },
            confirmButton = { AddMembersConfirmButton(onAddMembers, addSelected, showAddMembers)() },
            dismissButton = { TextButton({ showAddMembers.value = false }) { Text("Cancel") } },
        )
    }
    // The dialog closes before onLeave runs.
    if (confirmLeave) AlertDialog(
        onDismissRequest = { confirmLeave = false },
        title = { Text("Exit ${info.title}?") },
        confirmButton = { TextButton({ confirmLeave = false; onLeave() }) { Text("Exit", color = Danger) } },
        dismissButton = { TextButton({ confirmLeave = false }) { Text("Cancel") } },
    )
}

/**
 * Emerald header with more space above than below, used between sections.
 */
@Composable
private fun Section(title: String) = Text(title, Modifier.padding(16.dp, 14.dp, 16.dp, 4.dp), color = Emerald, fontWeight = FontWeight.SemiBold)

/**
 * onClick is last so callers can pass it as a trailing lambda.
 */
@Composable
private fun ActionLine(label: String, color: Color = OnSurface, onClick: () -> Unit) =
    Text(label, Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp, 12.dp), color = color)

/**
 * The switch shows the caller's on value, so it flips only after the caller updates that value.
 */
@Composable
private fun SwitchLine(label: String, on: Boolean, onChange: (Boolean) -> Unit) =
    Row(Modifier.fillMaxWidth().padding(16.dp, 2.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = OnSurface)
        Switch(on, onChange)
    }

/**
 * Shows sender and content in up to two lines, and a tap passes the message id to onOpen.
 */
@Composable
private fun MessageLine(m: ChatMessage, onOpen: (String) -> Unit) =
    Text("${m.senderName}: ${m.content}", Modifier.fillMaxWidth().clickable { onOpen(m.id) }.padding(16.dp, 6.dp), color = OnSurface, maxLines = 2, fontSize = 14.sp)

/**
 * The open group's info as the root (and the chat thread) show it while [ShellState.showChatInfo]:
 * loads the info, shared media and invite link, and wires every action to its helper.
 */
@Composable
fun GroupInfoPanel(st: ShellState, session: Session, conv: Conversation, themePrefs: SharedPreferences, isPlayerRole: Boolean, officialBookieConv: Conversation) {
    val ctx = LocalContext.current
    // Main, so the helpers' toasts after their IO work run on the main thread.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    // Keyed on conv.id, so switching groups clears the old link instead of showing it under the
    // new group.
    var inviteLink by remember(conv.id) { mutableStateOf("") }
    // Fetches on IO and keeps the pair's second value, or "" on failure. The assignment runs back
    // on the Main scope.
    fun loadLink() = scope.launch { inviteLink = withContext(Dispatchers.IO) { groupInviteResult(session, conv) }.getOrNull()?.second.orEmpty() }
    // Runs again for each new conv.id. loadLink is launched on its own, so the effect does not
    // wait for it.
    LaunchedEffect(conv.id) {
        reloadGroupInfo(st, scope, session)
        loadLink()
        loadThreadMedia(st, session, conv)
    }
    // Until st.groupInfo has this id, the fallback has no members, so counts read 0 and the member
    // list stays empty.
    val info = st.groupInfo?.takeIf { it.id == conv.id }
        ?: GroupInfo(conv.id, conv.displayName, conv.groupDescription.orEmpty(), conv.groupAvatar, null, "", conv.myRole, emptyList())
    // The online count prefers st.presence over a member's own isOnline. Starred and pinned come
    // only from messages already loaded in st.messages.
    GroupInfoScreen(
        info, st.groupInfoLoading, st.user.id, st.friends, conv.disappearingSeconds, inviteLink, st.threadMedia,
        info.members.count { st.presence[it.id] ?: it.isOnline }, st.messages.filter { it.starred }, st.messages.filter { it.id in st.pinnedIds }, conv.isMuted,
        onBack = { st.showChatInfo = false },
        onRename = RenameGroupAction(scope, session, conv, st, isPlayerRole, officialBookieConv, ctx),
        onDescription = { d -> scope.launch { updateGroupDescription(session, conv, d, st, scope, ctx) } },
        onCopyLink = { scope.launch { copyInviteLink(session, conv, ctx) } },
        onIcon = SetGroupIconAction(ctx, st, scope, session, isPlayerRole, conv),
        onAddMembers = AddGroupMembersAction(ctx, st, scope, session, isPlayerRole, conv),
        onSetRole = { id, role -> scope.launch { updateGroupAdmin(session, conv, id, role, st, scope, ctx) } },
        onResetLink = { scope.launch { resetInviteLink(session, conv, ctx); loadLink() } },
        onLeave = LeaveGroupAction(scope, session, conv, st, ctx, isPlayerRole, officialBookieConv),
        onExport = { scope.launch { exportChat(session, conv, ctx) } },
        onRemoveMember = { id -> scope.launch { removeGroupMember(session, conv, id, st, scope, ctx) } },
        onMute = MuteConversationHandler(st, scope, ctx, session, isPlayerRole, conv),
        onDisappearing = { s -> scope.launch { setDisappearing(session, conv, s); st.open = conv.copy(disappearingSeconds = s) } },
        onShareLink = {
            if (inviteLink.isNotBlank()) ctx.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, inviteLink), "Share invite link"))
        },
        onWallpaper = { w ->
            scope.launch {
                // The local pref, open conversation and wallpaperRev change only after the server
                // call succeeds; a failure shows a toast instead.
                withContext(Dispatchers.IO) { runCatching { session.api.setConversationPrefs(conv.id, wallpaper = w) } }
                    .onSuccess { themePrefs.edit().putString(conv.id, w).apply(); st.open = conv.copy(wallpaper = w); st.wallpaperRev++ }
                    .onFailure { InfoToast(ctx, it.message ?: "Could not set wallpaper") }
            }
        },
        wallpaper = themePrefs.getString(conv.id, null) ?: conv.wallpaper.orEmpty(),
        chatPinned = conv.isPinned,
        onPin = { p ->
            scope.launch {
                // Sets the pin on IO, and updates st.open only on success.
                withContext(Dispatchers.IO) { runCatching { setConversationPinned(session, conv, p) } }
                    .onSuccess { st.open = conv.copy(isPinned = p) }.onFailure { InfoToast(ctx, it.message ?: "Failed") }
            }
        },
        onOpenMessage = { id -> st.showChatInfo = false; st.jumpToMsg = id },
    )
}

// The root's group callbacks (SetGroupIconAction, SetGroupIconFromCaptureAction, RenameGroupAction, LeaveGroupAction, AddGroupMembersAction forward here).

/** Group icon from a picked image. */
fun launchSetGroupIcon(context: Context, shellState: ShellState, scope: CoroutineScope, session: Session, isPlayerRole: Boolean, conversation: Conversation, uri: Uri) {
    // Starts the upload on scope and returns before it finishes.
    scope.launch { updateGroupAvatar(context, uri, shellState, conversation, session) }
}

/** Group icon from a camera capture or another pick; the same upload as [launchSetGroupIcon]. */
fun launchSetGroupIconFromCapture(context: Context, shellState: ShellState, scope: CoroutineScope, session: Session, isPlayerRole: Boolean, conversation: Conversation, uri: Uri) {
    // Same call as launchSetGroupIcon, so both entry points upload alike.
    scope.launch { updateGroupAvatar(context, uri, shellState, conversation, session) }
}

/** Rename the group. */
fun launchRenameGroup(scope: CoroutineScope, session: Session, conversation: Conversation, shellState: ShellState, isPlayerRole: Boolean, officialBookieConv: Conversation, context: Context, name: String) {
    // Returns at once; renameGroup runs in the launched coroutine.
    scope.launch { renameGroup(session, conversation, name, shellState, scope, isPlayerRole, officialBookieConv, context) }
}

/** Leave the group. */
fun launchLeaveGroup(scope: CoroutineScope, session: Session, conversation: Conversation, shellState: ShellState, context: Context, isPlayerRole: Boolean, officialBookieConv: Conversation) {
    // Returns at once; leaveGroup runs in the launched coroutine.
    scope.launch { leaveGroup(session, conversation, shellState, context, scope, isPlayerRole, officialBookieConv) }
}

/** Add the picked friends to the group. */
fun launchAddGroupMembers(context: Context, shellState: ShellState, scope: CoroutineScope, session: Session, isPlayerRole: Boolean, conversation: Conversation, ids: List<String>) {
    // The ids are passed through as given, and addGroupMembers runs in the launched coroutine.
    scope.launch { addGroupMembers(context, ids, session, conversation, shellState, scope) }
}
