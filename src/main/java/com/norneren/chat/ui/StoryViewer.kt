/*
 * Shows a group of stories full screen, one per page of a vertical pager, and moves through them
 * on a timer. StoryViewerScreen owns the shared state: progress, the paused and reply freeze, a
 * handle to the current VideoView, like overrides and the drag-to-dismiss offset. A timer effect
 * keyed on the current story id fills the progress bar, scrolls the pager and hands off to
 * onNextGroup after the last story. Each page is drawn by StoryPageBody, which plays audio through
 * a MediaPlayer or shows a VideoView, and passes that VideoView back up so the screen's freeze
 * effect can pause or resume it. The small top-level helpers below only read or write Compose
 * state holders.
 */
package com.norneren.chat.ui

import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.RemoveRedEye
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import com.norneren.chat.data.StoryItem
import com.norneren.chat.ui.components.UserAvatar
import com.norneren.chat.ui.components.expiresIn
import com.norneren.chat.ui.components.timeAgo
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.distinctUntilChanged
import androidx.compose.runtime.MutableState
import android.media.MediaPlayer
import androidx.compose.runtime.key
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.AsyncImage

/** Full-screen viewer for one group of stories: pages through them vertically, runs the
 *  progress timer and draws the bars, media, captions, like and reply controls. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun StoryViewerScreen(
    stories: List<StoryItem>,
    initialIndex: Int,
    onClose: () -> Unit,
    onViewed: (StoryItem) -> Unit,
    onReply: (StoryItem, String) -> Unit,
    onViewers: (StoryItem) -> Unit = {},
    onDelete: (StoryItem) -> Unit = {},
    onNextGroup: () -> Unit = onClose,
    onLike: (StoryItem) -> Unit = {}
) {
    // An empty list closes the viewer at once and draws nothing, so every later use of lastIndex
    // gets a valid range instead of -1.
    if (stories.isEmpty()) {
        onClose()
        return
    }
    // An out-of-range start is clamped: initialIndex 7 with 3 stories opens page 2, and -1 opens
    // page 0.
    val safeInitial = initialIndex.coerceIn(0, stories.lastIndex)
    // pageCount is a lambda, so the pager reads the current size of stories on every pass rather
    // than the size at first composition.
    val pagerState = rememberPagerState(initialPage = safeInitial, pageCount = { stories.size })
    val scope = rememberCoroutineScope()
    // currentPage is the settled page, not the page being dragged, and this index drives the
    // timer, the bars, the header and the overlays.
    val index = pagerState.currentPage.coerceIn(0, stories.lastIndex)

    // Progress runs from 0 to 1 for the story at index only, and only that story's bar reads it.
    var progress by remember { mutableFloatStateOf(0f) }
    // A set paused flag or a non-blank reply both freeze the timer.
    var paused by remember { mutableStateOf(false) }
    var reply by remember { mutableStateOf("") }
    var showMenu by remember { mutableStateOf(false) }
    var showDelete by remember { mutableStateOf(false) }
    // Set by StoryPageBody through onVideoView and cleared when its VideoView is released, so it
    // stays null on pages that are not video.
    var video by remember { mutableStateOf<VideoView?>(null) }
    // Like state that a tap writes, keyed by story id. When an entry is present it is shown
    // instead of the item's own likedByMe and likeCount, so the button updates without waiting for
    // new StoryItem values.
    var likedOverrides by remember { mutableStateOf(mapOf<String, Boolean>()) }
    var countOverrides by remember { mutableStateOf(mapOf<String, Int>()) }
    // The downward drag distance in pixels, which is never negative. The dismiss gesture and the
    // graphicsLayer shrink and fade both read it.
    var dismissOffset by remember { mutableFloatStateOf(0f) }

    // getOrNull covers the case where stories has fewer entries than the current page; the viewer
    // then falls back to the last story.
    val item = stories.getOrNull(index) ?: stories.last()
    // Pages and the video effect get freeze, but the timer loop reads paused and reply itself on
    // every tick.
    val freeze = paused || reply.isNotBlank()

    // While reading a story keep the screen awake.
    val view = LocalView.current
    // Raw pixels per dp, used to scale the cameraDistance of the page flip.
    val density = LocalDensity.current.density
    // The dismiss distance is 96dp in pixels, for example 288px at density 3.
    val dismissThreshold = with(LocalDensity.current) { 96.dp.toPx() }

    // Keyed on Unit, so it runs once for each viewer. On leaving it restores the earlier
    // keepScreenOn value instead of forcing it to false.
    DisposableEffect(Unit) {
        val previous = view.keepScreenOn
        view.keepScreenOn = true
        onDispose { view.keepScreenOn = previous }
    }
    // Back handling is disabled here.
    androidx.activity.compose.BackHandler(enabled = false, onBack = onClose)

    // Resets progress as soon as the settled page changes, whether the user swiped or the timer
    // scrolled.
    LaunchedEffect(pagerState) {
        snapshotFlow { pagerState.currentPage }
            .distinctUntilChanged()
            .collect { progress = 0f }
    }

    // Pause or resume the current video whenever the freeze state or the story changes.
    androidx.compose.runtime.LaunchedEffect(freeze, item.id) {
        // Does nothing when no VideoView is registered, which is the case for image, text, music
        // and voice pages.
        val v = video ?: return@LaunchedEffect
        // Checks isPlaying first, so running the effect again neither restarts nor re-pauses a
        // video that is already in the wanted state.
        if (freeze) { if (v.isPlaying) v.pause() } else { if (!v.isPlaying) v.start() }
    }

    // Auto-advance: run the progress bar, on completion move to the next story
    // — or, on the last story, move on to the next group.
    LaunchedEffect(item.id) {
        // A new item.id cancels the old loop and starts this one, which first reports the view and
        // then counts up from zero.
        onViewed(item)
        progress = 0f
        // With 50 ms ticks, a 5_000 ms story adds 0.01 per tick and fills in 100 ticks, while a
        // 15_000 ms video or voice story needs 300.
        val duration = when (item.type.uppercase()) {
            "MUSIC" -> 12_000L
            "VIDEO", "VOICE" -> 15_000L
            else -> 5_000L
        }
        val tick = 50L
        while (isActive) {
            delay(tick)
            // Time is not counted while paused, while a reply is typed, or while the pager is
            // mid-scroll, so a swipe does not also use up the story's time.
            if (!paused && reply.isBlank() && !pagerState.isScrollInProgress) {
                progress += tick.toFloat() / duration
                if (progress >= 1f) {
                    // index is the value captured when this effect started for the item. On the
                    // last story control passes to onNextGroup and the loop stops for good.
                    if (index >= stories.lastIndex) {
                        onNextGroup()
                        break
                    } else {
                        // Suspends until the scroll animation ends. The page change then changes
                        // item.id, which restarts this effect for the next story.
                        pagerState.animateScrollToPage(index + 1)
                        progress = 0f
                    }
                }
            }
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .pointerInput(item.id) {
                detectVerticalDragGestures(
                    onDragEnd = {
                        if (dismissOffset >= dismissThreshold) {
                            onClose()
                        } else {
                            dismissOffset = 0f
                        }
                    },
                    onDragCancel = { dismissOffset = 0f },
                    onVerticalDrag = { change, dragAmount ->
                        if (dragAmount > 0f || dismissOffset > 0f) {
                            dismissOffset = (dismissOffset + dragAmount).coerceAtLeast(0f)
                            // Consuming the change keeps the vertical pager from scrolling with
                            // the same drag.
                            change.consume()
                        }
                    }
                )
            }
            .graphicsLayer {
                val distance = dismissOffset
                translationY = distance
                // Shrinks by offset divided by 2400, capped at 18%: 240px gives a scale of 0.9,
                // and anything past 432px stays at 0.82.
                scaleX = scaleX * (1f - (distance / 2_400f).coerceIn(0f, 0.18f))
                scaleY = scaleY * (1f - (distance / 2_400f).coerceIn(0f, 0.18f))
                // Fades by offset divided by the threshold, capped at 45%. With a 288px threshold,
                // 144px gives alpha 0.5, and at or past the threshold alpha stays 0.55.
                // coerceAtLeast(1f) keeps the divisor from being zero.
                alpha = 1f - (distance / dismissThreshold.coerceAtLeast(1f)).coerceIn(0f, 0.45f)
            }
    ) {
        // beyondViewportPageCount = 1 keeps each neighbour page composed, so its body and its
        // media effect already exist while the flip is drawn.
        VerticalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize(),
            beyondViewportPageCount = 1
        ) { page ->
            val pageStory = stories.getOrNull(page) ?: return@VerticalPager
            // offset is 0 for the settled page, negative below it and positive above it, plus the
            // live drag. For example, current page 2, page 3 and fraction 0.4 give -0.6.
            val offset = (pagerState.currentPage - page) + pagerState.currentPageOffsetFraction
            val distance = kotlin.math.abs(offset).coerceIn(0f, 1f)
            Box(
                Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // A page below the current one pivots on its top edge and a page above
                        // pivots on its bottom edge, so each page turns about the edge it shares
                        // with the current page.
                        transformOrigin = androidx.compose.ui.graphics.TransformOrigin(0.5f, if (offset < 0f) 0f else 1f)
                        // An offset of -0.6 gives a rotation of -33 degrees, a scale of 0.928 and
                        // an alpha of 0.79. The distance is clamped to 1, so the scale never drops
                        // below 0.88.
                        rotationX = offset * 55f
                        val scale = 1f - distance * 0.12f
                        scaleX = scale
                        scaleY = scale
                        // cameraDistance scales with density, so the flip looks the same on
                        // screens of different density.
                        cameraDistance = 18f * density
                        alpha = 1f - distance * 0.35f
                    }
            ) {
                // Every composed page gets the same freeze and paused values. Whichever VideoView
                // reports last through onVideoView becomes the handle that the screen controls.
                StoryPageBody(
                    item = pageStory,
                    paused = freeze,
                    startPaused = paused,
                    onVideoView = { video = it }
                )
            }
        }

        // A caption is drawn over the media only for image and video stories; other types already
        // show content inside their page body.
        if ((item.type.equals("IMAGE", ignoreCase = true) || item.type.equals("VIDEO", ignoreCase = true)) && item.content.isNotBlank()) {
            Text(
                text = item.content,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(start = 20.dp, end = 20.dp, bottom = 96.dp),
                color = Color.White,
                fontSize = 16.sp
            )
        }

        // The music chip is shown for a story of any type whose musicTitle is not blank.
        item.musicTitle?.takeIf { it.isNotBlank() }?.let { title ->
            Row(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(start = 16.dp, bottom = 88.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color.Black.copy(alpha = 0.45f))
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Filled.MusicNote, null, modifier = Modifier.size(16.dp), tint = Color.White)
                Text(title, modifier = Modifier.padding(start = 6.dp), color = Color.White, fontSize = 13.sp)
            }
        }

        // An override entry wins over the item's own fields whenever one exists for this id.
        val liked = likedOverrides[item.id] ?: item.likedByMe
        val likeCountNow = countOverrides[item.id] ?: item.likeCount
        Box(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .navigationBarsPadding()
                .padding(end = 16.dp, bottom = 72.dp)
                .size(48.dp)
                .clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.35f))
                .clickable {
                    // Flips the like and moves the count by one, never below 0: an unliked story
                    // at 0 goes to liked 1. onLike then receives only the item, not the new liked
                    // state.
                    val nowLiked = !liked
                    likedOverrides = likedOverrides + (item.id to nowLiked)
                    countOverrides = countOverrides + (item.id to (likeCountNow + if (nowLiked) 1 else -1).coerceAtLeast(0))
                    onLike(item)
                },
            contentAlignment = Alignment.Center
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(
                    if (liked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                    "Like",
                    Modifier.size(22.dp),
                    tint = if (liked) Color(0xFFFB7185) else Color.White
                )
                // The count is hidden at zero, which leaves only the heart icon.
                if (likeCountNow > 0) {
                    Text("$likeCountNow", color = Color.White, fontSize = 10.sp)
                }
            }
        }

        // --- Top chrome: per-story progress bars, author header, close button.
        Column(
            Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 10.dp, vertical = 8.dp)
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                // Draws one bar per story: bars before index are full, the bar at index follows
                // progress, and later bars are empty.
                stories.forEachIndexed { i, _ ->
                    val fill = when {
                        i < index -> 1f
                        i == index -> progress.coerceIn(0f, 1f)
                        else -> 0f
                    }
                    Box(
                        Modifier
                            .weight(1f)
                            .height(3.dp)
                            .padding(horizontal = 2.dp)
                            .clip(RoundedCornerShape(2.dp))
                            .background(Color.White.copy(alpha = 0.30f))
                    ) {
                        // fillMaxWidth(fill) covers that fraction of the track, so a progress of
                        // 0.37 fills 37% of it.
                        Box(
                            Modifier
                                .fillMaxWidth(fill)
                                .fillMaxHeight()
                                .background(Color.White)
                        )
                    }
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                UserAvatar(item.userName, item.photo, 36.dp)
                Column(Modifier.weight(1f).padding(start = 10.dp)) {
                    Text(if (item.mine) "You" else item.userName, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    // Joins the non-blank pieces with a middle dot; when both are blank, no meta
                    // line is drawn.
                    val meta = listOf(timeAgo(item.createdAt), expiresIn(item.createdAt)).filter { it.isNotBlank() }.joinToString(" · ")
                    if (meta.isNotBlank()) {
                        Text(meta, color = Color.White.copy(alpha = 0.75f), fontSize = 12.sp)
                    }
                }
                // The viewer's own stories show a view count and a delete menu, while stories from
                // others get the reply box further down.
                if (item.mine) {
                    Row(
                        modifier = Modifier.clickable { onViewers(item) }.padding(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(Icons.Filled.RemoveRedEye, null, Modifier.size(18.dp), tint = Color.White)
                        Text("${item.viewCount}", modifier = Modifier.padding(start = 4.dp), color = Color.White, fontSize = 13.sp)
                    }
                    Box {
                        IconButton(onClick = { showMenu = true }) {
                            Icon(Icons.Filled.MoreVert, "More", tint = Color.White)
                        }
                        // The menu only opens the confirmation dialog; the deletion itself happens
                        // when the dialog is confirmed.
                        DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                            DropdownMenuItem(
                                text = { Text("Delete story") },
                                leadingIcon = { Icon(Icons.Filled.Delete, null) },
                                onClick = { showMenu = false; showDelete = true }
                            )
                        }
                    }
                }
                IconButton(onClick = onClose) {
                    Icon(Icons.Filled.Close, "Close stories", tint = Color.White)
                }
            }
        }

        // --- Reply box (others' stories): typing pauses the timer; a send button
        // appears once there's text.
        if (!item.mine) {
            // imePadding lifts the reply row above the soft keyboard, and navigationBarsPadding
            // keeps it above the system bar.
            Row(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .imePadding()
                    .padding(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                BasicTextField(
                    value = reply,
                    onValueChange = { reply = it },
                    modifier = Modifier.weight(1f),
                    textStyle = TextStyle(color = Color.White, fontSize = 15.sp),
                    decorationBox = { inner ->
                        Box(
                            Modifier
                                .height(42.dp)
                                .clip(RoundedCornerShape(21.dp))
                                .background(Color.White.copy(alpha = 0.15f))
                                .padding(horizontal = 14.dp),
                            contentAlignment = Alignment.CenterStart
                        ) {
                            // The placeholder shows only while reply is truly empty, so whitespace
                            // hides it even though whitespace does not show the send button.
                            if (reply.isEmpty()) Text("Reply…", color = Color.White.copy(alpha = 0.7f), fontSize = 14.sp)
                            inner()
                        }
                    }
                )
                // Send appears only for non-blank text. The trimmed text is sent and the field
                // cleared, which lifts the freeze so the timer runs again.
                if (reply.isNotBlank()) {
                    IconButton(onClick = {
                        onReply(item, reply.trim())
                        reply = ""
                    }) {
                        Icon(Icons.AutoMirrored.Filled.Send, "Send reply", tint = Color.White)
                    }
                }
            }
        }

        // On confirm, onDelete fires first. A one-story list closes the viewer; otherwise the
        // pager scrolls to index clamped to lastIndex - 1, so deleting index 3 of 4 goes to page 2
        // and deleting index 1 stays on page 1.
        if (showDelete) {
            AlertDialog(
                onDismissRequest = { showDelete = false },
                confirmButton = {
                    TextButton(onClick = {
                        showDelete = false
                        onDelete(item)
                        if (stories.size <= 1) {
                            onClose()
                        } else {
                            val next = index.coerceAtMost(stories.lastIndex - 1)
                            scope.launch { pagerState.animateScrollToPage(next) }
                        }
                    }) { Text("Delete") }
                },
                dismissButton = { TextButton(onClick = { showDelete = false }) { Text("Cancel") } },
                title = { Text("Delete story?") },
                text = { Text("Remove this story for everyone? This can't be undone.") }
            )
        }
    }
}

/**
 * Plain accessors over Compose state holders. Each one returns or assigns value or floatValue and
 * does nothing else.
 */
private fun readProgress(s: androidx.compose.runtime.MutableFloatState): Float = s.floatValue
private fun readFlag(s: MutableState<Boolean>): Boolean = s.value
private fun writeFlag(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun readText(s: MutableState<String>): String = s.value
private fun readHeld(s: MutableState<Boolean>): Boolean = s.value
private fun writeHeld(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun readActive(s: MutableState<Boolean>): Boolean = s.value
private fun writeActive(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun readVideo(s: MutableState<VideoView?>): VideoView? = s.value
private fun readSeenMap(s: MutableState<Map<String, Boolean>>): Map<String, Boolean> = s.value
private fun readCountMap(s: MutableState<Map<String, Int>>): Map<String, Int> = s.value
private fun readOffset(s: androidx.compose.runtime.MutableFloatState): Float = s.floatValue

// Moves the story with the drag and fades it, but never below half opacity.
private fun applyCollapse(
    metric: Float,
    dragY: androidx.compose.runtime.MutableFloatState,
    scope: androidx.compose.ui.graphics.GraphicsLayerScope
) {
    // translationY follows the drag, and alpha is 1 - offset / (4 * metric). With metric 100, an
    // offset of 100 gives 0.75 and an offset of 200 or more gives 0.5.
    scope.translationY = readOffset(dragY)
    scope.alpha = (1f - readOffset(dragY) / (metric * 4f)).coerceIn(0.5f, 1f)
}

private fun onStoryTap(
    item: com.norneren.chat.data.StoryItem,
    left: Boolean,
    idx: Int,
    onSeen: (com.norneren.chat.data.StoryItem) -> Unit,
    seen: MutableState<Map<String, Boolean>>,
    viewCount: MutableState<Map<String, Int>>
) {
    // Stores !left under the story id, so a left tap records false. The count becomes idx plus or
    // minus one, clamped at 0, so idx 0 with a left tap stays 0. onSeen is called last.
    seen.value = readSeenMap(seen) + (item.id to !left)
    viewCount.value = readCountMap(viewCount) + (item.id to (idx + if (left) -1 else 1).coerceAtLeast(0))
    onSeen(item)
}

private fun onReplySent(
    onSendReply: (com.norneren.chat.data.StoryItem, String) -> Unit,
    item: com.norneren.chat.data.StoryItem,
    replyText: MutableState<String>
) {
    // Sends the trimmed text, then empties the holder.
    onSendReply(item, readText(replyText).trim())
    replyText.value = ""
}

/**
 * The story page body, which chooses how to show a story (image, music, video or voice)
 * and wires up its media playback.
 */
@Composable
private fun StoryPageBody(
    item: StoryItem,
    paused: Boolean,
    startPaused: Boolean,
    onVideoView: (VideoView?) -> Unit,
) {
    // Any failure while parsing bgColor falls back to the fixed default color.
    val bg = runCatching { Color(android.graphics.Color.parseColor(item.bgColor)) }.getOrDefault(Color(0xFF10B981))

    // Picks the audio source by type: MUSIC prefers musicUrl and then mediaUrl, VOICE uses
    // mediaUrl, and every other type uses musicUrl, so an image or text story can carry music.
    // VIDEO is skipped below.
    val url = when (item.type.uppercase()) {
        "MUSIC" -> item.musicUrl ?: item.mediaUrl
        "VOICE" -> item.mediaUrl
        else -> item.musicUrl
    }

    // A player is created for every page even when there is no URL. It is stopped and released
    // when the story id or the URL changes, or when the page leaves composition.
    DisposableEffect(item.id, url) {
        val player = MediaPlayer()
        if (!url.isNullOrBlank() && !item.type.equals("VIDEO", ignoreCase = true)) {
            try {
                player.setDataSource(url)
                player.isLooping = item.type.equals("MUSIC", ignoreCase = true)
                // startPaused is read when the effect is set up, so if the viewer was paused then,
                // the prepared audio does not start. This player is not paused or resumed anywhere
                // else.
                player.setOnPreparedListener { if (!startPaused) it.start() }
                player.prepareAsync()
            } catch (_: Throwable) {}
        }
        onDispose {
            // Errors thrown while stopping or releasing the player are ignored.
            try { player.stop(); player.release() } catch (_: Throwable) {}
        }
    }

    when (item.type.uppercase()) {
        "IMAGE" -> AsyncImage(
            model = item.mediaUrl,
            contentDescription = item.content,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit,
        )
        "VIDEO" -> {
            val videoUrl = item.mediaUrl
            // Without a URL the video page draws nothing, because this returns from StoryPageBody
            // altogether.
            if (videoUrl.isNullOrBlank()) return
            // key(item.id) builds a fresh VideoView for each story instead of reusing the one from
            // an earlier story.
            key(item.id) {
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { ctx ->
                    VideoView(ctx).apply {
                        setVideoPath(videoUrl)
                        // The video loops, and starts on prepare unless the viewer was paused when
                        // the view was created.
                        setOnPreparedListener { mp ->
                            mp.isLooping = true
                            if (!startPaused) start()
                        }
                    }.also(onVideoView)
                },
                onRelease = { vv ->
                    vv.stopPlayback()
                    onVideoView(null)
                },
                update = { vv ->
                    onVideoView(vv)
                    if (paused) {
                        if (vv.isPlaying) vv.pause()
                    } else if (!vv.isPlaying) {
                        vv.start()
                    }
                },
            )
            }
        }
        "MUSIC" -> Box(
            Modifier.fillMaxSize().background(bg),
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(Icons.Default.MusicNote, null, Modifier.size(64.dp), tint = Color.White)
                Text(
                    item.musicTitle ?: item.content.ifBlank { "Music" },
                    color = Color.White,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.padding(28.dp),
                )
            }
        }
        "VOICE" -> Box(
            Modifier.fillMaxSize().background(bg),
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("\ud83c\udfa4", fontSize = 48.sp)
                SpacerVoice()
                Text(
                    item.content.ifBlank { "Voice status" },
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.padding(28.dp),
                )
            }
        }
        else -> Box(
            Modifier.fillMaxSize().background(bg),
            contentAlignment = Alignment.Center,
        ) {
            // Text and any other unrecognised type show content centered on the parsed background
            // color.
            Text(
                item.content,
                color = Color.White,
                fontSize = 24.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.padding(28.dp),
            )
        }
    }
}

// State writers of the viewer's extracted pieces: progress reset, menu and delete confirmation.
internal fun setProgress(progress: androidx.compose.runtime.MutableFloatState, value: Float) { progress.floatValue = value }
internal fun setMenuOpen(menu: MutableState<Boolean>, open: Boolean) { menu.value = open }
internal fun setConfirmDeleteOpen(confirmDelete: MutableState<Boolean>, open: Boolean) { confirmDelete.value = open }
