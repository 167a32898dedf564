/*
 * Renders the horizontal story tray and owns the three dialogs it can open: the story composer,
 * the story viewer and the list of viewers. Incoming stories first lose any ids deleted here and
 * take on any ids viewed here. Your own stories are then split off, and everyone else's are
 * grouped by userId and ordered unviewed-first by newest story. Tapping a cell sets viewing and
 * startIdx, which shows the viewer dialog. Viewer callbacks update the local id sets before
 * forwarding to the caller, so the tray and viewer recompute straight away. Effects keyed on the
 * user set, pendingMedia and openComposer drive the spark pulse and open the composer.
 */
package com.norneren.chat.ui

import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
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
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.norneren.chat.data.StoryItem
import com.norneren.chat.data.StoryViewerRow
import com.norneren.chat.data.User
import com.norneren.chat.ui.components.pressScaleClick
import com.norneren.chat.ui.components.UserAvatar
import com.norneren.chat.ui.theme.BrandGreen
import com.norneren.chat.ui.theme.PageBg
import com.norneren.chat.ui.theme.TextMuted
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.delay

// ---------------------------------------------------------------------------
// Status tray — horizontal list of status stories.
// Your own story cell first, then other people who have posted a story.
// Unviewed stories get a rotating gradient ring; viewed ones a grey ring.
// ---------------------------------------------------------------------------

@Composable
fun StatusTray(
    stories: List<StoryItem>,
    user: User?,
    onAddStatus: () -> Unit = {},
    onOpenStories: (List<StoryItem>, Int) -> Unit = { _, _ -> },
    onPost: (StoryDraft) -> Unit = {},
    onViewed: (StoryItem) -> Unit = {},
    onReply: (StoryItem, String) -> Unit = { _, _ -> },
    storyViewers: List<StoryViewerRow> = emptyList(),
    onLoadViewers: (StoryItem) -> Unit = {},
    onPickCamera: () -> Unit = {},
    onPickGallery: () -> Unit = {},
    onPickVideo: () -> Unit = {},
    pendingMedia: Uri? = null,
    pendingIsVideo: Boolean = false,
    onClearPending: () -> Unit = {},
    onDelete: (StoryItem) -> Unit = {},
    openComposer: Boolean = false,
    onComposerConsumed: () -> Unit = {},
    onLike: (StoryItem) -> Unit = {}
) {
    // The composer Dialog shows while this is true. It is set by your own cell, a new pendingMedia
    // or the openComposer flag, and cleared on dismiss, close or post.
    var showComposer by remember { mutableStateOf(false) }
    // A non-null value means the viewer dialog is open on this list. It is set by openPack and
    // onNextGroup, and cleared on close, on dismiss, or once every story in it has been deleted.
    var viewing by remember { mutableStateOf<List<StoryItem>?>(null) }
    // This indexes into viewing. It is clamped against the deletion-filtered list when passed to
    // the viewer, because deletions can shorten that list.
    var startIdx by remember { mutableStateOf(0) }
    // This holds the story whose viewer list is open. The dialog shows whatever storyViewers holds
    // at each recomposition, so rows loaded after onLoadViewers appear in place.
    var viewsFor by remember { mutableStateOf<StoryItem?>(null) }
    // UI-only local state: stories deleted from view and stories already opened (grey their ring
    // instantly, without waiting for a refresh).
    var deletedIds by remember { mutableStateOf<Set<String>>(emptySet()) }
    var viewedIds by remember { mutableStateOf<Set<String>>(emptySet()) }
    // These are the userIds whose cells are currently pulsing. Only the LaunchedEffect keyed on
    // packs.keys adds and removes them.
    var sparkUsers by remember { mutableStateOf<Set<String>>(emptySet()) }
    // Users seen on the previous pass; null until the first load.
    var seenOthers by remember { mutableStateOf<Set<String>?>(null) }
    // The state starts false with target true, so AnimatedVisibility plays the enter animation
    // once. Because remember keeps it, recompositions do not replay the animation.
    val trayState = remember { MutableTransitionState(false).apply { targetState = true } }

    // ── Segregate your stories from others ({@code StoryItem.mine}); fold in the locally
    //    marked-viewed set and hide anything deleted from view.
    val effective = stories
        .filterNot { it.id in deletedIds }
        .map { if (it.id in viewedIds) it.copy(viewedByMe = true) else it }
    // Your own stories stay in input order and are not grouped. openPack on them starts at the
    // first one not viewed.
    val packsMine = effective.filter { it.mine }
    // groupBy keeps the first-seen order of userIds and the input order inside each group, and
    // never yields an empty group. The key set also drives the spark effect below.
    val packs = effective.filterNot { it.mine }.groupBy { it.userId }

    // Newest story time in a pack; 0 if none.
    fun packLatest(list: List<StoryItem>): Long =
        list.maxOfOrNull { storyTime(it.createdAt) } ?: 0L

    // Unviewed people first (by recency), then fully-viewed ones.
    val packOrder = (packs.values.filter { group -> group.any { !it.viewedByMe } }
        .sortedByDescending { group -> packLatest(group) }) +
        (packs.values.filter { group -> group.all { it.viewedByMe } }
            .sortedByDescending { group -> packLatest(group) })

    // Fire a brief "ripple" on a contact's ring when a new unviewed story from them lands in the tray.
    // The first load is treated as the baseline and doesn't spark.
    LaunchedEffect(packs.keys) {
        // A change in the set of userIds restarts this effect, which cancels any pending delay of
        // the previous run.
        val now = packs.keys.toSet()
        val previous = seenOthers
        // The baseline is updated before any delay, so a run cancelled mid-pulse still leaves the
        // newest key set as the comparison point.
        seenOthers = now
        if (previous != null) {
            // For example, previous {a, b} and now {a, b, c}, where c has an unviewed story, gives
            // fresh {c}. A new user whose stories are all viewed does not spark. A user who left
            // and came back counts as new.
            val fresh = now.filter { id ->
                id !in previous && packs[id]?.any { s -> !s.viewedByMe } == true
            }.toSet()
            if (fresh.isNotEmpty()) {
                // A set union is used so that users still pulsing from another run keep their
                // entries. Each run removes only its own fresh ids.
                sparkUsers = sparkUsers + fresh
                // Holds the pulse for 1400 ms. The cell's 280 ms scale tween runs inside this
                // window.
                // The users go in finally, so a run cancelled mid-delay leaves no cell sparked.
                try { delay(1400) } finally { sparkUsers = sparkUsers - fresh }
            }
        }
    }

    // This runs whenever pendingMedia changes, so media picked through the camera, gallery or
    // video callbacks reopens the composer. A change back to null does nothing.
    LaunchedEffect(pendingMedia) {
        if (pendingMedia != null) {
            showComposer = true
        }
    }
    // The effect reruns only when its key changes. onComposerConsumed lets the caller reset the
    // flag to false, so a later true opens the composer again.
    LaunchedEffect(openComposer) {
        if (openComposer) {
            showComposer = true
            onComposerConsumed()
        }
    }
    // This closes the viewer once every story in it has been deleted locally. The viewer block
    // below already hides an empty group, but this also resets viewing to null.
    LaunchedEffect(viewing, deletedIds) {
        val active = viewing ?: return@LaunchedEffect
        if (active.all { it.id in deletedIds }) viewing = null
    }

    // Open a person's stories at their first unviewed story, or from the start if everything's
    // already seen.
    fun openPack(list: List<StoryItem>) {
        // Viewed flags [true, true, false, true] give start 2. All true gives -1, which falls back
        // to 0.
        val firstUnviewed = list.indexOfFirst { !it.viewedByMe }
        val start = if (firstUnviewed >= 0) firstUnviewed else 0
        viewing = list
        startIdx = start
        // The caller is notified in addition to the local viewer dialog opening.
        onOpenStories(list, start)
    }

    // The tray fades in over 280 ms while sliding from 48 pixels to the left. The lambda returns a
    // pixel offset, not dp.
    AnimatedVisibility(
        visibleState = trayState,
        enter = fadeIn(tween(280)) + slideInHorizontally(tween(340, easing = FastOutSlowInEasing)) { -48 }
    ) {
    // Stable keys ("me" and each userId) keep item identity, so the spark scale animation stays
    // with the right person when the order changes.
    LazyRow(
        modifier = Modifier
            .fillMaxWidth()
            .background(PageBg),
        contentPadding = PaddingValues(start = 12.dp, end = 16.dp, top = 8.dp, bottom = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Your status cell: tapping opens your stories when you have one, else the composer.
        item(key = "me") {
            // viewed is always false here, so your own ring is the gradient whenever you have
            // stories. added is always true, so the plus badge always shows. A null user yields
            // empty strings.
            StatusTrayCell(
                name = user?.fullName ?: "",
                photoName = user?.fullName ?: "",
                photo = user?.profilePhoto ?: "",
                hasStory = packsMine.isNotEmpty(),
                viewed = false,
                added = true,
                live = false,
                onClick = {
                    if (packsMine.isNotEmpty()) {
                        // Your stories open at the first unviewed one, following openPack.
                        openPack(packsMine)
                    } else {
                        // With no story of your own, tapping the avatar opens the composer, the
                        // same as the plus badge.
                        showComposer = true
                        onAddStatus()
                    }
                },
                onPress = {
                    showComposer = true
                    onAddStatus()
                }
            )
        }
        // Groups from groupBy are never empty, so first() below cannot throw.
        items(packOrder, key = { pack -> pack.firstOrNull()?.userId ?: pack.hashCode().toString() }) { group ->
                val first = group.first()
                // The cell uses the first story's name and photo. It counts as viewed only when
                // every story is viewed, and as live when any story is a video under 30 minutes
                // old. onClick and onPress both open the group.
                StatusTrayCell(
                    name = firstName(first.userName),
                    photoName = first.userName,
                    photo = first.photo,
                    hasStory = true,
                    viewed = group.all { it.viewedByMe },
                    added = false,
                    live = group.any { it.isLiveStory() },
                    spark = first.userId in sparkUsers,
                    onClick = { openPack(group) },
                    onPress = { openPack(group) }
                )
        }
    }
    }

    // Every exit from the composer hides it and calls onClearPending so the caller can drop the
    // pending media. Posting forwards the draft before closing.
    if (showComposer) {
        Dialog(
            onDismissRequest = { showComposer = false; onClearPending() },
            properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
        ) {
            // The full-screen composer (usePlatformDefaultWidth = false) receives the pending Uri
            // and its video flag, plus the picker callbacks that may produce a new pendingMedia.
            StoryComposerScreen(
                onClose = { showComposer = false; onClearPending() },
                onPost = { draft ->
                    onPost(draft)
                    showComposer = false
                    onClearPending()
                },
                onPickCamera = onPickCamera,
                onPickGallery = onPickGallery,
                onPickVideo = onPickVideo,
                pendingMedia = pendingMedia,
                isVideo = pendingIsVideo
            )
        }
    }

    // The group is refiltered by deletedIds on each recomposition, so a story deleted from inside
    // the viewer leaves the list while it stays open.
    viewing?.let { list ->
        val liveGroup = list.filterNot { it.id in deletedIds }
        // If every story is deleted, no dialog is drawn. The effect keyed on viewing and
        // deletedIds then clears viewing.
        if (liveGroup.isNotEmpty()) {
        Dialog(
            onDismissRequest = { viewing = null },
            properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
        ) {
            // Example of the clamp on initialIndex: startIdx 3 with only 2 stories left gives 1.
            // In onNextGroup, packOrder is searched for the current user, that user and everyone
            // before them are dropped, and the first later group with an unviewed story is taken.
            // Your own stories are not in packOrder, so dropWhile removes everything, no group is
            // found, and the viewer closes.
            StoryViewerScreen(
                stories = liveGroup,
                initialIndex = startIdx.coerceIn(0, liveGroup.lastIndex),
                onClose = { viewing = null },
                onViewed = { story ->
                    viewedIds = viewedIds + story.id      // grey the ring instantly
                    onViewed(story)
                },
                onReply = onReply,
                onViewers = { story -> viewsFor = story; onLoadViewers(story) },
                onDelete = { story ->                      // remove from view immediately
                    deletedIds = deletedIds + story.id
                    onDelete(story)
                },
                onNextGroup = {
                    // Advance to the next person with an unviewed story (skipping fully-viewed
                    // ones); close if nothing unviewed remains.
                    val curUserId = liveGroup.firstOrNull()?.userId
                    val next = packOrder.dropWhile { it.firstOrNull()?.userId != curUserId }
                        .drop(1)
                        .firstOrNull { group -> group.any { !it.viewedByMe } }
                    if (next != null) {
                        // Switching viewing to the next group recomposes the same dialog with new
                        // stories. The index is set to that group's first unviewed story.
                        viewing = next
                        val nextStart = next.indexOfFirst { !it.viewedByMe }
                        startIdx = if (nextStart >= 0) nextStart else 0
                    } else {
                        // When no later person has an unviewed story, the viewer closes instead of
                        // wrapping round.
                        viewing = null
                    }
                },
                onLike = onLike
            )
        }
        }
    }

    // Simple viewer list for the current story.
    viewsFor?.let { story ->
        AlertDialog(
            onDismissRequest = { viewsFor = null },
            confirmButton = { TextButton(onClick = { viewsFor = null }) { Text("Close") } },
            title = { Text("Viewed by ${story.viewCount}") },
            text = { Column { storyViewers.forEach { row -> Text(row.name) } } }
        )
    }
}

// ---------------------------------------------------------------------------
// Single tray cell.

@Composable
internal fun StatusTrayCell(
    name: String,
    photoName: String,
    photo: String?,
    hasStory: Boolean,
    viewed: Boolean,
    added: Boolean,
    live: Boolean,
    spark: Boolean = false,
    onClick: () -> Unit,
    onPress: () -> Unit
) {
    // "Presence" pulse on the cell when a new story appears from this contact.
    val scale by animateFloatAsState(
        targetValue = if (spark) 1.12f else 1f,
        animationSpec = tween(280),
        label = "spark"
    )
    // graphicsLayer scaling only changes drawing, so the 1.12 pulse does not move neighbouring
    // cells in the row.
    Column(
        modifier = Modifier
            .width(68.dp)
            .graphicsLayer { scaleX = scale; scaleY = scale },
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The centred Box stacks the halo, the ring, the badge and the pill, so the 68dp halo and
        // the 62dp ring share a centre.
        Box(
            contentAlignment = Alignment.Center
        ) {
            // Soft halo flash behind the ring when a new story lands from this contact.
            if (spark) {
                // The halo is 68dp against a 62dp ring, so 3dp of tint shows on each side.
                Box(
                    Modifier
                        .size(68.dp)
                        .clip(CircleShape)
                        .background(BrandGreen.copy(alpha = 0.22f))
                )
            }

            // Only the ring and the avatar carry onClick. The badge below has its own handler.
            Box(
                modifier = Modifier.pressScaleClick(0.94f, onClick)
            ) {
                TrayStoryRing(hasStory = hasStory, viewed = viewed) {
                    // The inner disk is 54dp with 2dp padding, leaving 50dp, which exactly fits
                    // this avatar.
                    UserAvatar(
                        name = photoName,
                        avatarUrl = photo,
                        size = 50.dp
                    )
                }
            }

            // The badge sits at the bottom end with a 2dp page-coloured border to separate it from
            // the ring. It calls onPress, not onClick.
            if (added) {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .offset(x = (-1).dp, y = (-1).dp)
                        .size(20.dp)
                        .clip(CircleShape)
                        .background(BrandGreen)
                        .border(2.dp, PageBg, CircleShape)
                        .pressScaleClick(0.9f, onPress),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.Default.Add, "Add status", modifier = Modifier.size(12.dp), tint = Color.White)
                }
            }
            // "Live" pill anchored to the bottom of the avatar.
            if (live) {
                // The pill sits 3dp below the avatar's bottom edge and overlaps the ring.
                Text(
                    "Live",
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .offset(y = 3.dp)
                        .clip(RoundedCornerShape(7.dp))
                        .background(LiveRed)
                        .padding(horizontal = 5.dp, vertical = 1.dp),
                    color = Color.White,
                    fontSize = 8.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.3.sp
                )
            }
        }
        // The spacer grows from 5dp to 8dp when the Live pill hangs below the avatar, so the pill
        // does not touch the name.
        Spacer(Modifier.height(if (live) 8.dp else 5.dp))
        // The name is one line, ellipsised within the 68dp cell minus 2dp padding on each side.
        Text(
            name,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 2.dp),
            color = TextMuted,
            fontSize = 11.sp,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

// ---------------------------------------------------------------------------
// Helpers.

/** Unviewed-story ring colors. */
private val UnviewedRing = listOf(
    Color(0xFF8EE9B8), Color(0xFF1FAE56), Color(0xFFFF8B7A), Color(0xFF14B8A6), Color(0xFF8EE9B8)
)
/**
 * This grey is drawn as a 2dp border ring for stories that are all viewed.
 */
private val ViewedRing = Color(0xFFB0B8BF)
// "Live" indicator red.
private val LiveRed = Color(0xFFE11D48)

/** True when a video story was posted in the last 30 minutes. */
internal fun StoryItem.isLiveStory(): Boolean {
    // Only type "VIDEO", compared without case, can be live. A blank createdAt skips parsing.
    if (!type.equals("VIDEO", ignoreCase = true) || createdAt.isBlank()) return false
    return try {
        // MINUTES.between truncates, so an age of 30 min 59 s counts as 30 and is live, while 31
        // is not. A future timestamp gives a negative age and is not live. A parse failure returns
        // false.
        val age = ChronoUnit.MINUTES.between(Instant.parse(createdAt), Instant.now())
        age in 0..30
    } catch (e: Exception) { false }
}

/** Story ring: unviewed = a rotating sweep-gradient ring; viewed = a grey ring; no story = plain.
 *  The avatar sits inset on the page background so the ring reads as a band around it. */
@Composable
private fun TrayStoryRing(
    hasStory: Boolean, viewed: Boolean, content: @Composable BoxScope.() -> Unit
) {
    // The infinite transition runs for every ring, but rot is read only in the unviewed branch.
    val spin = rememberInfiniteTransition(label = "trayRing")
    // One full turn every 5.2 s with linear easing. Restarting at 0 looks identical to 360, so
    // there is no visible jump.
    val rot by spin.animateFloat(
        initialValue = 0f, targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(5200, easing = LinearEasing), RepeatMode.Restart),
        label = "trayRingAngle"
    )
    // A viewed flag has no effect when there is no story, which leaves a plain avatar.
    val unviewed = hasStory && !viewed
    // Outer 62dp box, 2dp ring, 2dp page inset.
    Box(modifier = Modifier.size(62.dp), contentAlignment = Alignment.Center) {
        when {
            // The sweep gradient fills the whole 62dp disk, and the 54dp page-coloured disk covers
            // its centre, leaving a band 4dp wide per side. The colour list begins and ends with
            // the same colour, so the sweep has no hard edge where it wraps.
            unviewed -> Box(
                Modifier.size(62.dp).graphicsLayer { rotationZ = rot }.clip(CircleShape)
                    .background(Brush.sweepGradient(UnviewedRing))
            )
            // A 2dp grey border with a transparent inside leaves a 2dp page gap before the 54dp
            // inner disk.
            hasStory -> Box(Modifier.size(62.dp).clip(CircleShape).border(2.dp, ViewedRing, CircleShape))
        }
        // With no story there is no ring, and the disk grows to 56dp. After 2dp padding that
        // leaves 52dp around the fixed 50dp avatar.
        Box(
            Modifier.size(if (hasStory) 54.dp else 56.dp).clip(CircleShape)
                .background(PageBg).padding(2.dp),
            contentAlignment = Alignment.Center, content = content
        )
    }
}

/**
 * "  first  second " trims and splits on runs of whitespace, giving "first". A blank name splits
 * to [""], takeIf rejects it, and the original string is returned.
 */
internal fun firstName(name: String): String =
    name.trim().split(Regex("\\s+")).firstOrNull()?.takeIf { it.isNotBlank() } ?: name

/** Safe parse of the server's ISO instant string; 0 if missing/malformed. */
private fun storyTime(createdAt: String): Long =
    if (createdAt.isBlank()) 0L else try { Instant.parse(createdAt).toEpochMilli() } catch (e: Exception) { 0L }
