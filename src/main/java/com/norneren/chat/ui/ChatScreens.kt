/*
 * Draws the chat shell's top bar and two dialogs for starting conversations. The top bar keeps
 * only its menu-open flag and hands every action to caller lambdas. The new chat dialog runs one
 * cancellable search per keystroke through the caller's suspend function and reports the user that
 * is tapped. The new group dialog collects a title and a set of selected friend ids, or switches
 * to a join view that takes an invite link. None of them changes data itself: results leave only
 * through onPick, onCreate and onJoin, and closing the dialogs is left to the caller.
 */
package com.norneren.chat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norneren.chat.data.FriendRow
import com.norneren.chat.data.User
import com.norneren.chat.ui.components.FormField
import com.norneren.chat.ui.components.SearchField
import com.norneren.chat.ui.components.UserAvatar
import com.norneren.chat.ui.components.quietClick
import com.norneren.chat.ui.theme.Emerald
import com.norneren.chat.ui.theme.OnSurface
import com.norneren.chat.ui.theme.PageBg
import com.norneren.chat.ui.theme.TextMuted
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@Composable
fun ShellTopBar(
    onSettings: () -> Unit,
    onStarred: () -> Unit,
    onNewChat: () -> Unit,
    onNewGroup: () -> Unit,
    onSecurity: () -> Unit,
    onCamera: () -> Unit,
) {
    // Local flag for the overflow menu. It is the only state the bar owns, so every other action
    // goes straight to the caller.
    var menu by remember { mutableStateOf(false) }
    // SpaceBetween places the menu trigger at the left edge and the camera and new chat buttons at
    // the right edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .background(PageBg)
            .padding(horizontal = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The trigger box and the dropdown share this box. Tapping the trigger only sets the flag
        // that expands the dropdown.
        Box {
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .quietClick { menu = true },
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Default.MoreVert, "More options", tint = OnSurface)
            }
            // Each item closes the menu before running its action
            ChatDropdown(expanded = menu, onDismiss = { menu = false }) {
                ChatDropdownItem("Settings", { menu = false; onSettings() }, icon = Icons.Default.Settings)
                ChatDropdownItem("Starred messages", { menu = false; onStarred() }, icon = Icons.Default.Star)
                ChatDropdownItem("New chat", { menu = false; onNewChat() })
                ChatDropdownItem("New group", { menu = false; onNewGroup() })
                ChatDropdownItem(
                    "Security & Encryption",
                    { menu = false; onSecurity() },
                    icon = Icons.Default.Lock,
                )
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The camera button passes onCamera straight through, and its icon is described to
            // accessibility services as QR scanning.
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .quietClick(onClick = onCamera),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Default.PhotoCamera,
                    "Scan QR",
                    modifier = Modifier.size(22.dp),
                    tint = OnSurface,
                )
            }
            // Round black plus button. It calls the same onNewChat as the menu's New chat item but
            // does not touch the menu flag.
            Box(
                modifier = Modifier
                    .padding(end = 8.dp)
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(Color.Black)
                    .quietClick(onClick = onNewChat),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Default.Add, "New chat", modifier = Modifier.size(20.dp), tint = Color.White)
            }
        }
    }
}

@Composable
fun NewChatDialog(
    show: Boolean,
    onDismiss: () -> Unit,
    onSearch: suspend (String) -> List<User>,
    onPick: (User) -> Unit,
) {
    // Returning before any remember call drops this dialog's state from composition. Each time
    // show turns true again, the query, hits and spinner start empty.
    if (!show) return
    var q by remember { mutableStateOf("") }
    var hits by remember { mutableStateOf<List<User>>(emptyList()) }
    var loading by remember { mutableStateOf(false) }
    // The search in flight: each new text cancels it, so an older query's answer never lands.
    var search by remember { mutableStateOf<Job?>(null) }
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
            }
        },
        title = {},
        text = {
            Column {
                // Every keystroke cancels the previous job and starts a new one in the dialog's
                // scope, so at most one search runs at a time.
                SearchField(
                    value = q,
                    onValueChange = { new ->
                        q = new
                        search?.cancel()
                        search = scope.launch {
                            // Queries under two characters clear the list instead of searching.
                            // Typing "a" empties the results, and typing "ab" calls
                            // onSearch("ab"). Setting loading to false here also stops the spinner
                            // left by a longer query that was just cancelled.
                            if (new.length < 2) {
                                hits = emptyList()
                                loading = false
                                return@launch
                            }
                            loading = true
                            // The finally block clears the spinner even when onSearch throws, but
                            // not for a search a newer one cancelled; the exception itself is not
                            // caught here.
                            try { hits = onSearch(new) } finally { if (isActive) loading = false }
                        }
                    },
                    placeholder = "Type or paste a Nimbus ID",
                )
                Spacer(Modifier.height(12.dp))
                // The searching text and the previous hits show together while a new search runs,
                // because hits are only replaced when onSearch returns.
                if (loading) Text("Searching…", color = TextMuted, fontSize = 13.sp)
                // At most eight hits are drawn, whatever onSearch returns. A tap hands the user to
                // onPick and leaves closing the dialog to the caller.
                hits.take(8).forEach { u ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onPick(u) }
                            .padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        UserAvatar(u.fullName, u.profilePhoto, 40.dp, online = u.isOnline)
                        Column(Modifier.padding(start = 10.dp)) {
                            Text(u.fullName, fontWeight = FontWeight.SemiBold)
                            Text(u.publicId, color = TextMuted, fontSize = 12.sp)
                        }
                    }
                }
            }
        },
    )
}

/**
 * Two views share one dialog. By default it builds a group from a title and picked friends, and
 * showJoin swaps it to a single field for an invite link or token.
 */
@Composable
fun NewGroupDialog(
    friends: List<FriendRow>,
    onDismiss: () -> Unit,
    onCreate: (title: String, memberUserIds: List<String>) -> Unit,
    onJoin: (String) -> Unit = {},
) {
    var title by remember { mutableStateOf("") }
    // Ids of picked friends. A Set lets a tap add or remove an id without creating duplicates, and
    // it survives switching to the join view and back.
    var selected by remember { mutableStateOf<Set<String>>(emptySet()) }
    var joinLink by remember { mutableStateOf("") }
    var showJoin by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    if (showJoin) {
                        if (joinLink.isNotBlank()) onJoin(joinLink.trim())
                    } else if (title.isNotBlank()) {
                        // With no friends picked, onCreate is still called, with an empty member
                        // list.
                        onCreate(title.trim(), selected.toList())
                    }
                },
                enabled = if (showJoin) joinLink.isNotBlank() else title.isNotBlank(),
            ) {
                Text(if (showJoin) "Join" else "Create")
            }
        },
        dismissButton = {
            TextButton(onClick = { if (showJoin) showJoin = false else onDismiss() }) {
                // In the join view this button only returns to the create view; onDismiss is
                // called only from the create view.
                Text(if (showJoin) "Back" else "Cancel")
            }
        },
        title = { Text(if (showJoin) "Join group" else "New group") },
        text = {
            Column {
                if (showJoin) {
                    Text("Paste an invite link or token.", color = TextMuted, fontSize = 13.sp)
                    Spacer(Modifier.height(10.dp))
                    FormField(joinLink, { joinLink = it }, "Invite link")
                } else {
                    FormField(title, { title = it }, "Group name")
                    Spacer(Modifier.height(12.dp))
                    Text("Add members", color = TextMuted, fontSize = 13.sp)
                    // Only the first twenty friends are listed, so any friend beyond that cannot
                    // be picked here.
                    friends.take(20).forEach { row ->
                        val sel = row.user.id in selected
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // sel was read when the row was composed, so a tap toggles
                                    // membership. For example, {a} with a tapped gives {}, and
                                    // tapping b next gives {b}.
                                    selected = if (sel) selected - row.user.id else selected + row.user.id
                                }
                                .padding(vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            UserAvatar(row.user.fullName, row.user.profilePhoto, 36.dp, row.user.isOnline)
                            Text(
                                row.user.fullName,
                                modifier = Modifier.padding(start = 10.dp).weight(1f),
                                fontWeight = FontWeight.Medium,
                            )
                            Text(
                                if (sel) "Added" else "Add",
                                color = if (sel) Emerald else TextMuted,
                                fontSize = 13.sp,
                            )
                        }
                    }
                    // Shown in place of an empty list. The title field and the Create button still
                    // work with no members selected.
                    if (friends.isEmpty()) {
                        Text("Add friends first, then create a group.", color = TextMuted, fontSize = 13.sp)
                    }
                    Spacer(Modifier.height(12.dp))
                    // Tapping switches to the join view. The title, the selection and any link
                    // already typed stay as they were.
                    Text(
                        "Have an invite link?",
                        color = Emerald,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier
                            .clickable { showJoin = true }
                            .padding(vertical = 6.dp),
                    )
                }
            }
        },
    )
}
