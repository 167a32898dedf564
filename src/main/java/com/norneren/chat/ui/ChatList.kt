/*
 * Shows the conversation list as one lazy column under a pull-to-refresh box, with a floating +
 * button on top. The visible rows come from the passed chats, narrowed by archive state, folder,
 * filter chip and search text, with pinned chats sorted first. ChatFilterChips and FilterPill
 * build the horizontal bar, which reports filter and folder choices back through the caller's
 * callbacks. Search text, the archived view and the new-folder dialog are local remembered state.
 * Row actions and the + button only call back with the conversation.
 */
package com.norneren.chat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.norneren.chat.data.ChatFolder
import com.norneren.chat.data.Conversation
import com.norneren.chat.ui.components.FormField
import com.norneren.chat.ui.components.SearchField
import com.norneren.chat.ui.theme.ChipBg
import com.norneren.chat.ui.theme.Emerald
import com.norneren.chat.ui.theme.OnSurface
import com.norneren.chat.ui.theme.TextMuted

/**
 * The chat list: search, filter chips (All / Unread / Groups / Favourites, Saved, folders),
 * the archived entry, the rows and the + button. Callbacks get the row's conversation.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ChatList(
    chats: List<Conversation>, drafts: Map<String, String>, typingIds: Set<String>, folders: List<ChatFolder>,
    filter: ListFilter, onFilter: (ListFilter) -> Unit, selectedFolderId: String?, onSelectFolder: (String?) -> Unit,
    searching: Boolean, onOpen: (Conversation) -> Unit, onPin: (Conversation) -> Unit, onArchive: (Conversation) -> Unit,
    onDelete: (Conversation) -> Unit, onMute: (Conversation) -> Unit, onLock: (Conversation) -> Unit,
    onSavedMessages: () -> Unit, onNewFolder: (String) -> Unit, onRefresh: () -> Unit, onPlus: () -> Unit, groupsOnly: Boolean = false,
) {
    // Text typed into the search field. A blank value matches every chat.
    var query by remember { mutableStateOf("") }
    var showArchived by remember { mutableStateOf(false) }
    // Drives the refresh indicator of the pull-to-refresh box.
    var refreshing by remember { mutableStateOf(false) }
    // Null means the new-folder dialog is closed. Any string, even an empty one, means it is open
    // with that text, which is why the + Folder pill opens it by setting "".
    var newFolder by remember { mutableStateOf<String?>(null) }
    // A null id, or an id that matches no folder, sets no folder limit, so the rows then come from
    // all active chats.
    val folder = folders.firstOrNull { it.id == selectedFolderId }
    val active = chats.filter { !it.isArchived }
    // A chat is shown only if every test holds: groups-only mode, folder membership, the chosen
    // chip, then the search text, matched case-insensitively against the name or the last message,
    // where a null last message counts as empty. E.g. with Unread and the query "ann", a chat
    // named "Joanna" with unreadCount 2 is kept, and one with unreadCount 0 is dropped.
    val shown = active.filter { c ->
        (!groupsOnly || c.type == "GROUP") && (folder == null || c.id in folder.conversationIds) && when (filter) {
            ListFilter.All -> true
            ListFilter.Unread -> c.unreadCount > 0
            ListFilter.Groups -> c.type == "GROUP"
            ListFilter.Favourites -> c.isPinned
        } && (query.isBlank() || c.displayName.contains(query, true) || c.lastMessage.orEmpty().contains(query, true))
    }.sortedByDescending { it.isPinned }
    // Archived chats ignore folder, chip and search, both in the entry's count and in the archived
    // view.
    val archived = chats.filter { it.isArchived }
    Box(Modifier.fillMaxSize()) {
        PullToRefreshBox(refreshing, onRefresh = { refreshing = true; onRefresh(); refreshing = false }) {
            // The bottom padding keeps the last row clear of the + button drawn over the list.
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 88.dp)) {
                if (searching) item { SearchField(query, { query = it }, "Search chats", Modifier.padding(horizontal = 12.dp, vertical = 4.dp)) }
                // The chip bar is hidden in groups-only mode. Its new-folder callback opens the
                // dialog below.
                if (!groupsOnly) item { ChatFilterChips(filter, selectedFolderId, folders, onFilter, onSelectFolder, onSavedMessages) { newFolder = "" } }
                // The entry appears only when something is archived and the archived view is not
                // already open.
                if (archived.isNotEmpty() && !showArchived) item {
                    Text("Archived (${archived.size})", color = Emerald, modifier = Modifier.fillMaxWidth().clickable { showArchived = true }.padding(16.dp, 12.dp))
                }
                // The archived view replaces the normal rows entirely. Its header row is the way
                // back to them shown here.
                if (showArchived) {
                    item { Text("← Archived chats", color = OnSurface, modifier = Modifier.fillMaxWidth().clickable { showArchived = false }.padding(16.dp, 12.dp)) }
                    items(archived.size) { i -> ArchivedFolderItemContent(archived, drafts, typingIds, onOpen, onArchive, i) }
                } else {
                    // The empty message names the query only when one was typed, so a chip or
                    // folder that leaves nothing still says "No chats yet".
                    if (shown.isEmpty()) item { Text(if (query.isBlank()) "No chats yet" else "No chats match \"$query\"", color = TextMuted, modifier = Modifier.padding(24.dp)) }
                    // Keying by conversation id lets each row's state follow its chat when pinning
                    // re-sorts the list.
                    items(shown, key = { it.id }) { c ->
                        ConversationActionsRow(
                            c, drafts[c.id], false, c.isPinned, c.isMuted, { onOpen(c) }, { onPin(c) }, { onArchive(c) }, { onDelete(c) }, { onMute(c) },
                            c.id in typingIds, { onLock(c) },
                        )
                    }
                }
            }
        }
        FloatingActionButton(onPlus, Modifier.align(Alignment.BottomEnd).padding(16.dp), containerColor = Emerald) {
            Icon(Icons.Default.Add, "Add", tint = Color.White)
        }
    }
    // The dialog's field edits the same state that keeps the dialog open. Create is disabled for
    // blank names, sends the trimmed name and then closes; e.g. "  Work " is created as "Work".
    newFolder?.let { name ->
        AlertDialog(
            onDismissRequest = { newFolder = null },
            title = { Text("New folder") },
            text = { FormField(name, { newFolder = it }, "Folder name") },
            confirmButton = { TextButton({ onNewFolder(name.trim()); newFolder = null }, enabled = name.isNotBlank()) { Text("Create") } },
            dismissButton = { TextButton({ newFolder = null }) { Text("Cancel") } },
        )
    }
}

/** The filter bar: the four filters, Saved, one pill per folder (tap again to clear) and a new-folder pill. */
@Composable
internal fun ChatFilterChips(
    selectedFilter: ListFilter, selectedFolderId: String?, folders: List<ChatFolder>, onFilter: (ListFilter) -> Unit,
    onSelectFolder: (String?) -> Unit, onSavedMessages: () -> Unit, onNewFolder: () -> Unit,
) {
    // Remembered with no keys because the enum's entries are fixed. Each chip pairs a filter with
    // its constant name as the label, e.g. Favourites.
    val chips = remember { ListFilter.entries.map { it to it.name } }
    LazyRow(contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)) {
        // Items are addressed by index into chips, which ChatFilterChipItem receives together with
        // the current filter and folder.
        items(chips.size) { i -> ChatFilterChipItem(chips, selectedFilter, selectedFolderId, onFilter, i) }
        item { ChatFilterSavedItem(onSavedMessages) }
        // Folder pills are keyed by folder id. Whether a pill is selected is worked out per folder
        // from selectedFolderId and handed to the click handler along with the folder.
        items(folders, key = { it.id }) { f ->
            val selected = selectedFolderId == f.id
            FilterPill("${f.emoji} ${f.name}", selected, ChatFilterFolderClick(onSelectFolder, selected, f))
        }
        // This pill is never drawn as selected. It only calls onNewFolder.
        item { FilterPill("+ Folder", false, onNewFolder) }
    }
}

/** One pill of the filter bar. */
@Composable
internal fun FilterPill(label: String, selected: Boolean, onClick: () -> Unit) {
    // The padding before background leaves an 8dp gap outside each pill's rounded fill. The
    // padding after clickable sits inside the tap area, so the whole pill is tappable.
    Text(
        label, color = if (selected) Color.White else OnSurface,
        modifier = Modifier.padding(end = 8.dp).background(if (selected) Emerald else ChipBg, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 6.dp),
    )
}
