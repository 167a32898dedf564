/*
 * Renders the status tab. Live stories, minus any deleted in this session, are split into the
 * user's own and everyone else's. Other users' stories are grouped by owner into packs and sorted
 * into recent, viewed and muted sections, with muted owner ids persisted in SharedPreferences.
 * Tapping a row sets openGroup and groupStart, which shows a full-screen StoryGroupViewer dialog.
 * Deletions there add ids to deletedIds, which filters every list on the next recomposition, and a
 * LaunchedEffect clears openGroup once nothing in it survives. The composer dialog opens from the
 * Add button, an empty my-status row, or the openComposer flag from the caller.
 */
package com.norneren.chat.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.norneren.chat.data.StoryItem
import com.norneren.chat.data.StoryViewerRow
import com.norneren.chat.data.User
import com.norneren.chat.ui.components.UserAvatar
import com.norneren.chat.ui.components.quietClick
import com.norneren.chat.ui.components.quietCombinedClick
import com.norneren.chat.ui.components.timeAgo
import com.norneren.chat.ui.theme.emerald
import com.norneren.chat.ui.theme.onSurface
import com.norneren.chat.ui.theme.pageBg
import com.norneren.chat.ui.theme.teal
import com.norneren.chat.ui.theme.textMuted
import java.time.Instant

/** Status tab: my-status row, recent/viewed/muted ring packs, and the group viewer. */
@Composable
fun StatusScreen(
    user: User,
    stories: List<StoryItem> = emptyList(),
    onPost: (StoryDraft) -> Unit = {},
    onViewed: (StoryItem) -> Unit = {},
    onReply: (StoryItem, String) -> Unit = { _, _ -> },
    onPrivacy: (String) -> Unit = {},
    statusPrivacy: String = "FRIENDS",
    viewers: List<StoryViewerRow> = emptyList(),
    onLoadViewers: (StoryItem) -> Unit = {},
    onPickCamera: () -> Unit = {},
    onPickGallery: () -> Unit = {},
    onPickVideo: () -> Unit = {},
    pendingMedia: Uri? = null,
    pendingIsVideo: Boolean = false,
    onClearPending: () -> Unit = {},
    showTitle: Boolean = false,
    onDelete: (StoryItem) -> Unit = {},
    openComposer: Boolean = false,
    onComposerConsumed: () -> Unit = {},
    onLike: (StoryItem) -> Unit = {},
) {
    ProvideNorneRenFont {
        // Opens the composer when the caller asks for it.
        var composer by remember { mutableStateOf(false) }
        // The effect is keyed on openComposer, so it runs only when the flag changes. Calling
        // onComposerConsumed lets the caller reset the flag to false, so a later true counts as a
        // new change and opens the composer again.
        LaunchedEffect(openComposer) {
            if (openComposer) {
                composer = true
                onComposerConsumed()
            }
        }
        // The group open in the viewer, its start index, the story whose viewers are shown,
        // and the ⋮ menu.
        var openGroup by remember { mutableStateOf<List<StoryItem>?>(null) }
        // Index into the group handed to the viewer. It is always set together with openGroup.
        var groupStart by remember { mutableStateOf(0) }
        // Set through the viewer's onLoadViewers. While it is non-null, the AlertDialog below
        // lists the caller-supplied viewers, so the list shows whatever the caller last passed in.
        var selectedStory by remember { mutableStateOf<StoryItem?>(null) }
        var statusMenu by remember { mutableStateOf(false) }
        // Stories removed in the open viewer - excluded from every list immediately.
        var deletedIds by remember { mutableStateOf<Set<String>>(emptySet()) }
        val context = LocalContext.current
        val haptic = LocalHapticFeedback.current
        // Muted owner ids are stored under the key "ids" in this private preferences file.
        val mutedPrefs = remember { context.getSharedPreferences("tring_muted_status", Context.MODE_PRIVATE) }
        // Read once, when this composable first enters composition. toSet copies the returned set
        // so later state never aliases the preferences instance, and a null result falls back to
        // empty.
        var mutedIds by remember {
            mutableStateOf(mutedPrefs.getStringSet("ids", emptySet())?.toSet() ?: emptySet())
        }
        // Updating the state first regroups the lists on the next recomposition. apply then writes
        // a fresh HashSet in the background.
        fun setMuted(ids: Set<String>) {
            mutedIds = ids
            mutedPrefs.edit().putStringSet("ids", ids.toHashSet()).apply()
        }

        // Filtering by deletedIds here means a story removed in the viewer disappears from the
        // my-status row and from every section at once, before the caller's stories list changes.
        val live = stories.filterNot { it.id in deletedIds }
        val mine = live.filter { it.mine }
        val theirs = live.filter { !it.mine }
        // groupBy keeps stories in input order within each pack and orders keys by first
        // appearance. No pack is ever empty.
        val grouped = theirs.groupBy { it.userId }
        // One ring-pack per user. Newest update first; viewed packs after unviewed;
        // muted packs move to their own section.
        val latestMs: (List<StoryItem>) -> Long = { list ->
            list.maxOfOrNull {
                // A createdAt that fails to parse counts as 0, and so does an empty list, so such
                // packs sort after every pack with a valid time.
                runCatching { Instant.parse(it.createdAt).toEpochMilli() }.getOrDefault(0L)
            } ?: 0L
        }
        // A pack is recent when its owner is not muted and at least one story is unviewed. For
        // example, [viewed, unviewed] goes here. Sorting a pair list and then calling toMap keeps
        // the sorted order, because toMap builds an insertion-ordered map.
        val recentPacks =
            grouped.filter { (uid, pack) -> uid !in mutedIds && pack.any { !it.viewedByMe } }
                .toList().sortedByDescending { latestMs(it.second) }.toMap()
        // The complement of the recent filter for non-muted owners: every story must be viewed.
        // Because packs are never empty, each unmuted owner lands in exactly one of the two maps.
        val viewedPacks =
            grouped.filter { (uid, pack) -> uid !in mutedIds && pack.all { it.viewedByMe } }
                .toList().sortedByDescending { latestMs(it.second) }.toMap()
        // Muted packs keep groupBy order rather than the time sort, and they hold both viewed and
        // unviewed stories.
        val mutedPacks = grouped.filterKeys { it in mutedIds }
        // Viewer order: unviewed packs first, then viewed.
        val orderedPacks: List<List<StoryItem>> = recentPacks.values.toList() + viewedPacks.values.toList()

        // The Box stacks the scrolling list under the composer, viewer and viewer-details dialogs
        // declared after it.
        Box(Modifier.fillMaxSize().background(pageBg), contentAlignment = Alignment.TopStart) {
            Column(Modifier.fillMaxSize()) {
                // Optional header: bold "Status" title plus a ⋮ privacy menu.
                if (showTitle) {
                    Row(
                        Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        // weight(1f) lets the title take the free width, which pushes the ⋮ button
                        // to the end of the row.
                        Text(NorneRenStrings.status, Modifier.weight(1f).padding(vertical = 8.dp), color = onSurface, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                        Box {
                            Box(Modifier.size(48.dp).quietClick { statusMenu = true }, contentAlignment = Alignment.Center) {
                                Icon(Icons.Filled.MoreVert, "More", tint = onSurface)
                            }
                            // The dropdown is anchored inside the same Box as its button.
                            // StatusPrivacyMenu gets the privacy callback, the current setting and
                            // a lambda that closes the menu.
                            ChatDropdown(statusMenu, { statusMenu = false }) { StatusPrivacyMenu(onPrivacy, statusPrivacy) { statusMenu = false } }
                        }
                    }
                }
                // Header stays put; the list below scrolls.
                Column(
                    Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // My status - its own row; tap views my story, or opens composer when empty.
                    val hasMine = mine.isNotEmpty()
                    // A grey ring needs stories that are all viewed. The isNotEmpty check keeps an
                    // empty list, where all returns true, from counting as all viewed.
                    val mineAllViewed = mine.isNotEmpty() && mine.all { it.viewedByMe }
                    // With no stories of its own, the row opens the composer. Otherwise it opens
                    // the viewer on the user's own stories from index 0.
                    Row(
                        Modifier.fillMaxWidth()
                            .quietClick { if (mine.isEmpty()) composer = true else { openGroup = mine; groupStart = 0 } }
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        // When hasMine is false, StatusRing draws a transparent border, so the
                        // avatar appears with no visible ring.
                        StatusRing(hasMine, mineAllViewed) { MyStatusAvatar(user, mine) }
                        Column(Modifier.padding(start = 12.dp).weight(1f)) {
                            Text("My status", color = onSurface, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                            // The subtitle reads the last item of mine in input order. For
                            // example, a story with viewCount 3 shows its relative time followed
                            // by "· 3 views".
                            Text(if (mine.isEmpty()) "Tap to add a status update" else "${timeAgo(mine.last().createdAt)} · ${mine.last().viewCount} views", color = textMuted, fontSize = 13.sp, maxLines = 1)
                        }
                        // + Add shortcut (composer), vs tapping the row to *view* my story.
                        Text("Add", color = emerald, fontWeight = FontWeight.SemiBold, modifier = Modifier.quietClick { composer = true }.padding(8.dp))
                        // Menu button here only when the header above isn't shown.
                        if (!showTitle) Box {
                            // This button shares statusMenu with the header copy. showTitle
                            // decides which of the two is composed, so only one exists at a time.
                            Box(Modifier.size(48.dp).quietClick { statusMenu = true }, contentAlignment = Alignment.Center) {
                                Icon(Icons.Filled.MoreVert, "More", tint = onSurface)
                            }
                            ChatDropdown(statusMenu, { statusMenu = false }) { StatusPrivacyMenu(onPrivacy, statusPrivacy) { statusMenu = false } }
                        }
                    }
                    // Recent → Viewed → Muted grouping (long-press mutes a friend's pack;
                    // long-press in the Muted section unmutes it).
                    StatusPackList(
                        "Recent updates", "No recent updates from friends yet.", recentPacks, viewedPacks.isEmpty() && mutedPacks.isEmpty(),
                        { group, start -> openGroup = group; groupStart = start },
                        { uid, name -> haptic.performHapticFeedback(HapticFeedbackType.LongPress); setMuted(mutedIds + uid); Toast.makeText(context, "Muted status from $name", Toast.LENGTH_SHORT).show() },
                    )
                    // Viewed and Muted render only when non-empty and pass false for
                    // emptyWhenEmpty. The Recent call above passes true only when both are empty,
                    // so its placeholder appears only when no friend has any live story.
                    if (viewedPacks.isNotEmpty()) StatusPackList(
                        "Viewed updates", "", viewedPacks, false,
                        { group, start -> openGroup = group; groupStart = start },
                        { uid, name -> haptic.performHapticFeedback(HapticFeedbackType.LongPress); setMuted(mutedIds + uid); Toast.makeText(context, "Muted status from $name", Toast.LENGTH_SHORT).show() },
                    )
                    // Long-press here removes the owner from mutedIds, so the pack moves back to
                    // recent or viewed on recomposition.
                    if (mutedPacks.isNotEmpty()) StatusPackList(
                        "Muted updates", "", mutedPacks, false,
                        { group, start -> openGroup = group; groupStart = start },
                        { uid, name -> haptic.performHapticFeedback(HapticFeedbackType.LongPress); setMuted(mutedIds - uid); Toast.makeText(context, "Unmuted $name", Toast.LENGTH_SHORT).show() },
                    )
                    // Bottom padding so the last row is not flush with the screen edge.
                    Spacer(Modifier.height(28.dp))
                }
            }

            // Full-screen status composer.
            if (composer) Dialog(onDismissRequest = { composer = false; onClearPending() }, properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
                // Sending closes the composer but does not call onClearPending. Only dismissing
                // the dialog (or its close button) does that.
                StoryComposerScreen(
                    onClose = { composer = false; onClearPending() },
                    onPost = { onPost(it); composer = false },
                    onPickCamera = onPickCamera,
                    onPickGallery = onPickGallery,
                    onPickVideo = onPickVideo,
                    pendingMedia = pendingMedia,
                    isVideo = pendingIsVideo,
                )
            }

            // Close the open group once all of its stories have been deleted.
            LaunchedEffect(openGroup, deletedIds) {
                // The delegated state is copied into a local so it can be smart-cast. The effect
                // re-runs whenever openGroup or deletedIds changes.
                val members = openGroup
                if (members != null) {
                    // For example, a group of two stories with both ids in deletedIds becomes
                    // empty, and the viewer closes.
                    val refreshed = members.filterNot { it.id in deletedIds }
                    if (refreshed.isEmpty()) openGroup = null
                }
            }

            // Full-screen group viewer for the open pack.
            openGroup?.let { group ->
                val visible0 = group.filterNot { it.id in deletedIds }
                // This check hides the dialog at once in the same frame, before the effect above
                // has cleared openGroup.
                if (visible0.isNotEmpty()) Dialog(onDismissRequest = { openGroup = null }, properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
                    // onGroupDone looks up the finished owner's pack in orderedPacks, which lists
                    // recent packs then viewed packs. It returns that index, or -1 for the user's
                    // own stories or muted packs, which are not in that list. It also reports the
                    // group's last story as viewed and closes the viewer. onDelete closes the
                    // dialog before forwarding, while onDeleted only records the id locally.
                    StoryGroupViewer(
                        visible0,
                        startFrom = groupStart,
                        onGroupDone = { open ->
                            val i = orderedPacks.indexOfFirst { it.any { s -> s.userId == open.firstOrNull()?.userId } }
                            open.lastOrNull()?.let(onViewed)
                            openGroup = null
                            i
                        },
                        onViewed = onViewed,
                        onReply = onReply,
                        onLoadViewers = { s -> selectedStory = s; onLoadViewers(s) },
                        // Dismiss the open dialog, then remove the story for real.
                        onDelete = { s -> openGroup = null; onDelete(s) },
                        onDeleted = { s -> deletedIds = deletedIds + s.id },
                        onLike = onLike,
                    )
                }
            }

            // Viewer details for the selected story.
            selectedStory?.let { story ->
                AlertDialog(
                    onDismissRequest = { selectedStory = null },
                    confirmButton = { TextButton(onClick = { selectedStory = null }) { Text("Close") } },
                    title = { Text("${story.viewCount} views", fontWeight = FontWeight.SemiBold) },
                    text = {
                        if (viewers.isEmpty()) Text("No viewers yet.")
                        else Column {
                            // Rows come straight from the viewers parameter, in the caller's
                            // order.
                            viewers.forEach { v ->
                                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(vertical = 6.dp)) {
                                    UserAvatar(v.name, v.photo, 38.dp, false)
                                    Column(Modifier.padding(start = 10.dp)) { Text(v.name, fontWeight = FontWeight.Medium); Text(timeAgo(v.viewedAt), color = textMuted, fontSize = 12.sp) }
                                }
                            }
                        }
                    },
                )
            }
        }
    }
}

/** Shared renderer for the Recent, Viewed and Muted sections. */
@Composable
private fun StatusPackList(
    title: String,
    emptyText: String,
    packs: Map<String, List<StoryItem>>,
    emptyWhenEmpty: Boolean,
    onOpen: (List<StoryItem>, Int) -> Unit,
    onLongPress: (String, String) -> Unit,
) {
    // The section title is drawn even when the section has no packs.
    Text(title, Modifier.padding(16.dp), color = textMuted, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    if (packs.isEmpty()) {
        // Viewed and Muted pass a blank emptyText, so only the Recent section can show a
        // placeholder line.
        if (emptyWhenEmpty && emptyText.isNotBlank()) Text(emptyText, Modifier.padding(horizontal = 16.dp), color = textMuted, fontSize = 14.sp)
    } else packs.values.forEach { pack ->
        val latest = pack.last()
        val allViewed = pack.all { it.viewedByMe }
        Row(
            Modifier.fillMaxWidth()
                // Tap plays the pack from its first unviewed story; long-press hands the
                // pack's owner to the section's mute/unmute action.
                .quietCombinedClick(
                    onClick = { onOpen(pack, pack.indexOfFirst { !it.viewedByMe }.coerceAtLeast(0)) },
                    onLongClick = { onLongPress(latest.userId, latest.userName) },
                )
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // hasStories is always true here, because every pack holds at least one story.
            StatusRing(true, allViewed) { UserAvatar(latest.userName, latest.photo, 48.dp, false) }
            Column(Modifier.padding(start = 12.dp).weight(1f)) { Text(latest.userName, color = onSurface, fontWeight = FontWeight.SemiBold); Text(timeAgo(latest.createdAt), color = textMuted, fontSize = 13.sp, maxLines = 1) }
            // The small emerald dot marks a pack that still has unviewed stories, matching the
            // gradient ring.
            if (!allViewed) Box(Modifier.size(8.dp).clip(CircleShape).background(emerald))
        }
    }
}

/** Ring around an avatar: green = unviewed, grey = all viewed, none = no stories. */
@Composable private fun StatusRing(hasStories: Boolean, allViewed: Boolean, content: @Composable BoxScope.() -> Unit) {
    // Transparent when there are no stories and grey when all are viewed. Otherwise emerald is
    // chosen, though that value goes unused because the unviewed case takes the gradient branch
    // below.
    val color = when { !hasStories -> Color.Transparent; allViewed -> Color(0xFF9CA3AF); else -> emerald }
    // Unviewed stories fill the circle with a sweep gradient. The 3.dp padding applied afterwards
    // leaves that gradient showing as a ring around the content. Other cases draw a 2.dp circular
    // border instead.
    val gradient = if (hasStories && !allViewed) Modifier.background(Brush.sweepGradient(listOf(emerald, teal, emerald))) else Modifier.border(2.dp, color, CircleShape)
    // Clipping before then(gradient) keeps the gradient background circular. The padding comes
    // last so it insets only the content, not the ring.
    Box(Modifier.size(56.dp).clip(CircleShape).then(gradient).padding(3.dp), contentAlignment = Alignment.Center) { content() }
}
