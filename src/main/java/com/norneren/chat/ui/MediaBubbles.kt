/*
 * Renders the media part of a chat message in Compose. MediaBubble picks a body by the upper-cased
 * message type, with polls, locations and view-once chips checked first and a failure row below.
 * The image, video, voice and document bodies share one pattern: rememberDownloadAllowed holds a
 * per-message flag, rememberMediaSource turns the message into something displayable (decrypting
 * end-to-end media into the cache once allowed), and withSource hands that path on when the
 * message is opened. Voice bodies keep a MediaPlayer, a state constant and a progress fraction per
 * message id; the play button, a 200 ms polling loop, waveform taps and toggleVoicePlayback all
 * read and write that shared state. Small helpers parse location content and waveform JSON and
 * format lengths.
 */
package com.norneren.chat.ui

import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.norneren.chat.data.ChatMessage
import com.norneren.chat.data.E2ee
import com.norneren.chat.ui.components.timeHm
import com.norneren.chat.ui.theme.emerald
import com.norneren.chat.ui.theme.onSurface
import com.norneren.chat.ui.theme.textMuted
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray

/** A poll vote is the voter's reaction: the keycap of the option's number (one per user). */
val PollVoteEmoji = listOf("1\uFE0F\u20E3", "2\uFE0F\u20E3", "3\uFE0F\u20E3")

/**
 * Voice playback states, held in a MutableState<Int>. Idle means the next play must reset and
 * prepare the player. Paused resumes with a plain start at the current position.
 */
private const val VOICE_IDLE = 0
private const val VOICE_PLAYING = 1
private const val VOICE_PAUSED = 2

/**
 * The message row's media bubble: picks the body for the message's type. View-once media shows a
 * chip until it is opened; a failed send shows Retry and Delete under the body.
 */
@Composable
fun MediaBubble(
    message: ChatMessage,
    isMine: Boolean,
    onOpen: (ChatMessage) -> Unit,
    url: String? = null,
    onLongPress: (ChatMessage) -> Unit = {},
    onReply: (ChatMessage) -> Unit = {},
    showTime: Boolean = true,
    onDownload: (ChatMessage) -> Unit = {},
    onPlay: (ChatMessage) -> Unit = {},
    onStop: (ChatMessage) -> Unit = {},
    onSeek: (Float) -> Unit = {},
    onRetry: ((ChatMessage) -> Unit)? = null,
    onSave: ((ChatMessage) -> Unit)? = null,
    onDelete: ((ChatMessage) -> Unit)? = null,
    width: Int = 240,
    height: Int = 240,
    padding: Int = 4,
    onVote: (ChatMessage, Int) -> Unit = { _, _ -> },
) {
    // The caller's padding is applied here, and every body is passed 0, so the inset is applied
    // once.
    Column(Modifier.padding(padding.dp)) {
        // Upper-casing makes the match case-insensitive, so "image" takes the image branch. POLL
        // and LOCATION are matched before viewOnce is checked, so they never show the view-once
        // chip. Unknown types fall through to the document body.
        when (val type = message.type.uppercase()) {
            "POLL" -> PollBubble(message, onVote, onLongPress)
            "LOCATION" -> LocationBubble(message, onLongPress)
            else -> if (message.viewOnce) ViewOnceBubble(message, isMine, onOpen, onLongPress)
            else when (type) {
                "IMAGE", "GIF", "STICKER" -> ImageBubble(message, isMine, onOpen, url, onLongPress, onReply, showTime,
                    onDownload, onPlay, onStop, onSeek, onRetry, onSave, onDelete, width, height, 0)
                "VIDEO", "VIDEO_NOTE" -> VideoBubble(message, isMine, onOpen, url, onLongPress, onReply, showTime,
                    onDownload, onPlay, onStop, onSeek, onRetry, onSave, onDelete, width, height, 0)
                "VOICE", "AUDIO" -> VoiceBubble(message, isMine, onOpen, url, onLongPress, onReply, showTime,
                    onDownload, onPlay, onStop, onSeek, onRetry, onSave, onDelete, width, height, 0)
                else -> DocumentBubble(message, isMine, onOpen, url, onLongPress, onReply, showTime,
                    onDownload, onPlay, onStop, onSeek, onRetry, onSave, onDelete, width, height, 0)
            }
        }
        // Shown under any body, including polls and view-once chips. Retry and Delete appear only
        // when their callbacks are non-null.
        if (message.failed) Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.ErrorOutline, null, tint = Color(0xFFDC2626), modifier = Modifier.size(16.dp))
            Text("Failed to send", color = Color(0xFFDC2626), fontSize = 12.sp, modifier = Modifier.padding(start = 4.dp))
            onRetry?.let { TextButton({ it(message) }) { Text("Retry", color = emerald, fontSize = 12.sp) } }
            onDelete?.let { TextButton({ it(message) }) { Text("Delete", color = textMuted, fontSize = 12.sp) } }
        }
    }
}

/** Image, GIF and sticker body: the picture (or a sticker emoji), a GIF badge, caption and time. */
@Composable
fun ImageBubbleBody(
    message: ChatMessage, isMine: Boolean, onOpen: (ChatMessage) -> Unit, url: String?,
    onLongPress: (ChatMessage) -> Unit, onReply: (ChatMessage) -> Unit, showTime: Boolean,
    onDownload: (ChatMessage) -> Unit, onPlay: (ChatMessage) -> Unit, onStop: (ChatMessage) -> Unit,
    onSeek: (Float) -> Unit, onRetry: ((ChatMessage) -> Unit)?, onSave: ((ChatMessage) -> Unit)?,
    onDelete: ((ChatMessage) -> Unit)?, width: Int, height: Int, padding: Int,
) {
    val type = message.type.uppercase()
    // A sticker without a picture is the emoji it was picked as.
    if (type == "STICKER" && message.mediaUrl.isNullOrBlank() && url.isNullOrBlank()) {
        // The emoji gets an empty open action, so only a long press does anything. The return
        // skips setting up download and source state.
        Text(message.content, fontSize = 64.sp, modifier = Modifier.padding(padding.dp).bubbleGestures(message, {}, onLongPress))
        return
    }
    // Setting allowed to true from the placeholder recomposes this body. That reruns
    // rememberMediaSource with allowed true, which starts any pending decryption.
    val allowed = rememberDownloadAllowed(message)
    val src = rememberMediaSource(message, url, allowed.value)
    // A tap opens only once download is allowed. The opened copy carries the resolved source as
    // its localPath.
    val gestures = Modifier.bubbleGestures(message, { if (allowed.value) onOpen(withSource(it, src)) }, onLongPress)
    Column(Modifier.padding(padding.dp)) {
        // The dark fill stays visible while src is still null, for example while decryption runs.
        Box(Modifier.size(width.dp, height.dp).clip(RoundedCornerShape(12.dp)).background(Color(0xFF1F2C34)).then(gestures)) {
            if (!allowed.value) DownloadPlaceholder(message) { allowed.value = true; onDownload(message) }
            else if (src != null) AsyncImage(model = mediaModel(src), contentDescription = if (type == "GIF") "GIF" else "Photo",
                contentScale = if (type == "STICKER") ContentScale.Fit else ContentScale.Crop, modifier = Modifier.matchParentSize())
            // The badge sits outside the if/else, so it shows over the download placeholder too.
            if (type == "GIF") Text("GIF", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.align(Alignment.TopStart).padding(6.dp).background(Color.Black.copy(alpha = 0.5f), RoundedCornerShape(4.dp)).padding(horizontal = 4.dp))
            if (showTime) TimeOverlay(message)
        }
        // Only IMAGE shows a caption. Text that E2ee.looksEncrypted flags is never printed.
        val caption = message.content.takeIf { type == "IMAGE" && it.isNotBlank() && !E2ee.looksEncrypted(it) }
        // The width cap matches the picture, so a long caption wraps beneath it.
        if (caption != null) Text(caption, color = onSurface, fontSize = 14.sp, modifier = Modifier.widthIn(max = width.dp).padding(top = 4.dp))
    }
}

/** Video and round video-note body: a dark frame with a play mark and the length; a tap opens it. */
@Composable
fun VideoBubbleBody(
    message: ChatMessage, isMine: Boolean, onOpen: (ChatMessage) -> Unit, url: String?,
    onLongPress: (ChatMessage) -> Unit, onReply: (ChatMessage) -> Unit, showTime: Boolean,
    onDownload: (ChatMessage) -> Unit, onPlay: (ChatMessage) -> Unit, onStop: (ChatMessage) -> Unit,
    onSeek: (Float) -> Unit, onRetry: ((ChatMessage) -> Unit)?, onSave: ((ChatMessage) -> Unit)?,
    onDelete: ((ChatMessage) -> Unit)?, width: Int, height: Int, padding: Int,
) {
    val note = message.type.equals("VIDEO_NOTE", true)
    val allowed = rememberDownloadAllowed(message)
    val src = rememberMediaSource(message, url, allowed.value)
    val shape = if (note) CircleShape else RoundedCornerShape(12.dp)
    // Notes are a fixed 200 dp circle and ignore width and height. Other videos use three quarters
    // of the height, with integer division: 240 gives 180, and 241 also gives 180.
    val size = if (note) Modifier.size(200.dp) else Modifier.size(width.dp, (height * 3 / 4).dp)
    Box(
        size.padding(padding.dp).clip(shape).background(Color(0xFF0B141A))
            .bubbleGestures(message, { if (allowed.value) { onPlay(it); onOpen(withSource(it, src)) } }, onLongPress),
        contentAlignment = Alignment.Center,
    ) {
        // While blocked, the placeholder replaces the play mark, and the tap handler above does
        // nothing.
        if (!allowed.value) DownloadPlaceholder(message) { allowed.value = true; onDownload(message) }
        else Box(Modifier.size(52.dp).background(Color.Black.copy(alpha = 0.5f), CircleShape), contentAlignment = Alignment.Center) {
            Icon(Icons.Default.PlayArrow, if (note) "Play video note" else "Play video", tint = Color.White, modifier = Modifier.size(32.dp))
        }
        // Length is shown only when positive. On a note it is centred at the bottom so it stays
        // inside the circle.
        if (message.duration > 0) Text(mmss(message.duration), color = Color.White, fontSize = 11.sp,
            modifier = Modifier.align(if (note) Alignment.BottomCenter else Alignment.BottomStart).padding(8.dp))
        if (showTime && !note) TimeOverlay(message)
    }
}

/** Voice and audio body: play/pause, the waveform (tap to seek) and the length. */
@Composable
fun VoiceBubbleBody(
    message: ChatMessage, isMine: Boolean, onOpen: (ChatMessage) -> Unit, url: String?,
    onLongPress: (ChatMessage) -> Unit, onReply: (ChatMessage) -> Unit, showTime: Boolean,
    onDownload: (ChatMessage) -> Unit, onPlay: (ChatMessage) -> Unit, onStop: (ChatMessage) -> Unit,
    onSeek: (Float) -> Unit, onRetry: ((ChatMessage) -> Unit)?, onSave: ((ChatMessage) -> Unit)?,
    onDelete: ((ChatMessage) -> Unit)?, width: Int, height: Int, padding: Int,
) {
    // The source is resolved here, but playback starts only from the play button.
    val allowed = rememberDownloadAllowed(message)
    val src = rememberMediaSource(message, url, allowed.value)
    // The player, state and progress are all keyed on message.id, so a different message gets a
    // fresh player that starts idle at 0.
    val player = remember(message.id) { MediaPlayer() }
    val state = remember(message.id) { mutableStateOf(VOICE_IDLE) }
    val progress = remember(message.id) { mutableFloatStateOf(0f) }
    // On completion the state returns to idle and progress to 0, so the next tap prepares again
    // from the start. onStop is also reported.
    DisposableEffect(player) {
        player.setOnCompletionListener { state.value = VOICE_IDLE; progress.floatValue = 0f; onStop(message) }
        VoiceBubbleDispose(player)
    }
    // This effect is keyed on the state. Each change cancels the old loop, and the new loop runs
    // only while playing. For example, position 3000 of 12000 ms gives 0.25. runCatching absorbs
    // the IllegalStateException that MediaPlayer throws in the wrong state.
    LaunchedEffect(state.value) {
        while (state.value == VOICE_PLAYING) {
            runCatching { if (player.duration > 0) progress.floatValue = player.currentPosition.toFloat() / player.duration }
            delay(200)
        }
    }
    // Bars are recomputed only when the waveform string changes.
    val bars = remember(message.waveform) { waveformBars(message.waveform) }
    // The row's own tap is empty. Long press still reaches onLongPress, while the button and
    // waveform handle their own taps.
    Row(
        Modifier.width(width.dp).padding(padding.dp).bubbleGestures(message, {}, onLongPress),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(40.dp).clip(CircleShape).background(emerald).clickable {
                // The first tap on blocked media only allows it and requests the download. Play
                // needs a non-null src, so taps before decryption finishes do nothing.
                if (!allowed.value) { allowed.value = true; onDownload(message) }
                else if (src != null) VoicePlayButtonAction(src, onPlay, message, this@Row, player, state, progress).invoke()
            },
            contentAlignment = Alignment.Center,
        ) {
            // Idle and paused both show Play. Pause shows only while playing.
            val playing = state.value == VOICE_PLAYING
            Icon(
                if (!allowed.value) Icons.Default.Download else if (playing) Icons.Default.Pause else Icons.Default.PlayArrow,
                if (!allowed.value) "Download" else if (playing) "Pause" else "Play", tint = Color.White,
            )
        }
        // Weight 1 takes the width left after the 40 dp button.
        Column(Modifier.weight(1f).padding(start = 8.dp)) {
            Row(
                Modifier.fillMaxWidth().height(28.dp).pointerInput(message.id) {
                    detectTapGestures { o ->
                        val f = (o.x / size.width).coerceIn(0f, 1f)
                        // Progress is stored even when idle, so toggleVoicePlayback seeks there
                        // after it next prepares.
                        progress.floatValue = f
                        // Only a prepared player, one that is paused or playing, is sought. For
                        // example, 0.25 of 12000 ms seeks to 3000.
                        runCatching { if (state.value != VOICE_IDLE) player.seekTo((player.duration * f).toInt()) }
                        onSeek(f)
                    }
                },
                horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically,
            ) {
                // Bar i counts as played while i < progress × count. With 28 bars at 0.25, bars 0
                // to 6 are coloured.
                bars.forEachIndexed { i, level ->
                    val played = i < (progress.floatValue * bars.size)
                    // The 0.12 floor keeps silent bars visible. The ceiling caps a level at full
                    // height.
                    Box(Modifier.weight(1f).fillMaxHeight(level.coerceIn(0.12f, 1f)).clip(RoundedCornerShape(1.dp))
                        .background(if (played) emerald else textMuted.copy(alpha = 0.5f)))
                }
            }
            Row {
                // AUDIO shows its file name, or "Audio" without one. Voice shows its length.
                Text(if (message.type.equals("AUDIO", true)) message.fileName ?: "Audio" else mmss(message.duration),
                    color = textMuted, fontSize = 11.sp, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (showTime) Text(timeHm(message.createdAt), color = textMuted, fontSize = 11.sp)
            }
        }
    }
}

/** Document body: a PDF's first page or a file icon, the name, and a save button. */
@Composable
fun DocumentBubbleBody(
    message: ChatMessage, isMine: Boolean, onOpen: (ChatMessage) -> Unit, url: String?,
    onLongPress: (ChatMessage) -> Unit, onReply: (ChatMessage) -> Unit, showTime: Boolean,
    onDownload: (ChatMessage) -> Unit, onPlay: (ChatMessage) -> Unit, onStop: (ChatMessage) -> Unit,
    onSeek: (Float) -> Unit, onRetry: ((ChatMessage) -> Unit)?, onSave: ((ChatMessage) -> Unit)?,
    onDelete: ((ChatMessage) -> Unit)?, width: Int, height: Int, padding: Int,
) {
    val allowed = rememberDownloadAllowed(message)
    val src = rememberMediaSource(message, url, allowed.value)
    val name = message.fileName?.takeIf { it.isNotBlank() } ?: "Document"
    // A ".pdf" match on any of the three names counts.
    val pdf = isPdfName(message.fileName) || isPdfName(message.mediaUrl) || isPdfName(message.localPath)
    Row(
        Modifier.width(width.dp).padding(padding.dp).clip(RoundedCornerShape(10.dp)).background(Color.Black.copy(alpha = 0.05f))
            .bubbleGestures(message, { if (allowed.value) onOpen(withSource(it, src)) else { allowed.value = true; onDownload(it) } }, onLongPress)
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The page thumbnail needs a PDF, allowed download and a resolved source. Otherwise the
        // generic icon shows.
        if (pdf && allowed.value && src != null) PdfPageThumb(src, message.id, Modifier.size(48.dp, 60.dp)) { onOpen(withSource(message, src)) }
        else Icon(Icons.Default.Description, null, tint = emerald, modifier = Modifier.size(40.dp))
        Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
            Text(name, color = onSurface, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            val ctx = LocalContext.current
            // Non-PDFs show the upper-cased extension, so "report.docx" gives "DOCX". A name with
            // no dot gives "FILE". Blocked media shows MediaPolicy's label instead.
            Text(if (allowed.value) (if (pdf) "PDF" else name.substringAfterLast('.', "File").uppercase()) else MediaPolicy.blockedLabel(ctx, message.type),
                color = textMuted, fontSize = 11.sp)
        }
        // Save appears only when a callback is given and the media is allowed.
        if (onSave != null && allowed.value) IconButton({ onSave(message) }) { Icon(Icons.Default.Download, "Save", tint = textMuted) }
    }
}

/**
 * The voice play button's action. [source] is the player's data source: from idle the player is
 * prepared on it, seeks to the shown progress and starts; playing pauses; paused resumes.
 */
fun toggleVoicePlayback(
    source: String,
    onPlay: (ChatMessage) -> Unit,
    message: ChatMessage,
    scope: androidx.compose.foundation.layout.RowScope,
    player: MediaPlayer,
    state: MutableState<Int>,
    progress: MutableFloatState,
) {
    // The return keeps the start path below from running after the pause.
    if (state.value == VOICE_PLAYING) {
        runCatching { player.pause() }
        state.value = VOICE_PAUSED
        return
    }
    // If any step throws, the state stays as it was and onPlay is not called, because both come
    // after start.
    runCatching {
        // Only idle prepares. Paused skips straight to start and resumes where it stopped.
        if (state.value == VOICE_IDLE) {
            player.reset()
            player.setDataSource(source)
            // prepare() is synchronous and blocks the calling thread until the source is ready.
            player.prepare()
            // Applies a position chosen on the waveform while idle. For example, 0.5 of 8000 ms
            // starts at 4000.
            if (progress.floatValue > 0f) player.seekTo((player.duration * progress.floatValue).toInt())
        }
        player.start()
        state.value = VOICE_PLAYING
        onPlay(message)
    }
}

/** View-once media: the sender sees whether it was opened; the recipient opens it once. */
@Composable
private fun ViewOnceBubble(message: ChatMessage, isMine: Boolean, onOpen: (ChatMessage) -> Unit, onLongPress: (ChatMessage) -> Unit) {
    // The file name is cleared before the call, so the label is built without it.
    val kind = quotePreview(message.copy(fileName = null))
    // Gone means opened with no local copy left.
    val gone = message.viewOnceOpenedAt != null && message.localPath.isNullOrBlank()
    // The sender sees "Opened" once viewOnceOpenedAt is set. The recipient also sees "Opened" when
    // no media path exists at all.
    val label = when {
        isMine -> if (message.viewOnceOpenedAt != null) "Opened" else "View once · $kind"
        gone || (message.mediaUrl.isNullOrBlank() && message.localPath.isNullOrBlank()) -> "Opened"
        else -> "Tap to view · $kind"
    }
    // Openability follows the label text. Only the recipient's "Tap to view" label allows opening,
    // so renaming that label changes this.
    val canOpen = !isMine && label.startsWith("Tap")
    Row(
        Modifier.clip(RoundedCornerShape(18.dp)).background(Color.Black.copy(alpha = 0.06f))
            .combinedClickable(enabled = true, onClick = { if (canOpen) onOpen(message) }, onLongClick = { onLongPress(message) })
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Default.Timer, null, tint = if (canOpen) emerald else textMuted, modifier = Modifier.size(18.dp))
        Text(label, color = if (canOpen) onSurface else textMuted, fontSize = 14.sp, modifier = Modifier.padding(start = 6.dp))
    }
}

/** A poll (see pollContent): the question and its options with their vote counts; a tap votes. */
@Composable
private fun PollBubble(message: ChatMessage, onVote: (ChatMessage, Int) -> Unit, onLongPress: (ChatMessage) -> Unit) {
    // Content that does not parse as a poll is shown as plain text.
    val poll = parsePollContent(message.content)
    if (poll == null) { Text(message.content, color = onSurface); return }
    // The click is empty so that only a long press acts on the poll as a whole. Votes come from
    // the option rows.
    Column(Modifier.widthIn(min = 200.dp, max = 280.dp).combinedClickable(onClick = {}, onLongClick = { onLongPress(message) })) {
        Text(poll.first, color = onSurface, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        poll.second.forEachIndexed { i, option ->
            val votes = message.reactions.values.count { it == PollVoteEmoji.getOrNull(i) }
            Row(
                Modifier.fillMaxWidth().padding(top = 6.dp).clip(RoundedCornerShape(8.dp)).background(Color.Black.copy(alpha = 0.05f))
                    .clickable(enabled = i < PollVoteEmoji.size) { onVote(message, i) }.padding(horizontal = 10.dp, vertical = 8.dp),
            ) {
                Text("\u25CB $option", color = onSurface, fontSize = 14.sp, modifier = Modifier.weight(1f))
                Text("$votes", color = emerald, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        // Only keycap reactions count, so two keycaps plus a heart shows "2 votes".
        val total = message.reactions.values.count { it in PollVoteEmoji }
        Text(if (total == 1) "1 vote" else "$total votes", color = textMuted, fontSize = 11.sp, modifier = Modifier.padding(top = 4.dp))
    }
}

/** A shared position ("lat,lng", see sendLocation); a tap opens it in a maps app. */
@Composable
private fun LocationBubble(message: ChatMessage, onLongPress: (ChatMessage) -> Unit) {
    val ctx = LocalContext.current
    val at = parseLocation(message.content)
    Row(
        Modifier.clip(RoundedCornerShape(12.dp)).background(Color.Black.copy(alpha = 0.05f))
            .combinedClickable(onClick = {
                at?.let { (lat, lng) ->
                    runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:$lat,$lng?q=$lat,$lng")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                }
            }, onLongClick = { onLongPress(message) })
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Default.LocationOn, null, tint = Color(0xFFDC2626), modifier = Modifier.size(32.dp))
        Column(Modifier.padding(start = 8.dp)) {
            Text(if (message.content.startsWith(LIVE_PREFIX)) "Live location" else "Location", color = onSurface, fontWeight = FontWeight.SemiBold)
            // Five decimals: 59.9138688 shows as 59.91387. Unparsed content is shown raw.
            Text(at?.let { "%.5f, %.5f".format(it.first, it.second) } ?: message.content, color = textMuted, fontSize = 12.sp)
        }
    }
}

/** Content of a live-location message: this prefix, then "lat,lng". */
const val LIVE_PREFIX = "live:"

/** (lat, lng) from a location message's content, or null. */
fun parseLocation(content: String): Pair<Double, Double>? {
    // Only a leading "live:" is stripped, so plain and live content parse the same way: "live:
    // 59.9, 10.7" gives 59.9 and 10.7 after trimming.
    val parts = content.removePrefix(LIVE_PREFIX).split(',').map { it.trim().toDoubleOrNull() }
    // Exactly two numbers are required. "1,2,3" and "abc,2" both give null.
    return if (parts.size == 2 && parts[0] != null && parts[1] != null) parts[0]!! to parts[1]!! else null
}

/**
 * The BoxScope receiver lets the time align to the bottom-end corner of the media box. The
 * translucent backing keeps the white text readable.
 */
@Composable
private fun BoxScope.TimeOverlay(message: ChatMessage) {
    Text(timeHm(message.createdAt), color = Color.White, fontSize = 10.sp,
        modifier = Modifier.align(Alignment.BottomEnd).padding(6.dp).background(Color.Black.copy(alpha = 0.4f), RoundedCornerShape(6.dp)).padding(horizontal = 4.dp))
}

/** "Tap to download" placeholder for media the auto-download policy holds back. */
@Composable
private fun BoxScope.DownloadPlaceholder(message: ChatMessage, onTap: () -> Unit) {
    val ctx = LocalContext.current
    // The placeholder has its own click, so a tap reaches onTap even though the box's open action
    // is gated on allowed.
    Column(Modifier.align(Alignment.Center).clickable(onClick = onTap), horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(Icons.Default.Download, "Download", tint = Color.White, modifier = Modifier.size(32.dp))
        Text(MediaPolicy.blockedLabel(ctx, message.type), color = Color.White, fontSize = 11.sp)
    }
}

/**
 * Binds the message into both callbacks. Passing {} as onOpen leaves a long-press-only target.
 */
@OptIn(ExperimentalFoundationApi::class)
private fun Modifier.bubbleGestures(
    message: ChatMessage, onOpen: (ChatMessage) -> Unit, onLongPress: (ChatMessage) -> Unit,
) = combinedClickable(onClick = { onOpen(message) }, onLongClick = { onLongPress(message) })

/** Own and already-local media always show; the rest follows MediaPolicy until tapped. */
@Composable
private fun rememberDownloadAllowed(message: ChatMessage): MutableState<Boolean> {
    val ctx = LocalContext.current
    return remember(message.id) {
        // The initial value is computed once per message id. Own messages and messages with a
        // local copy always start allowed; others follow MediaPolicy.autoDownload.
        mutableStateOf(message.mine || !message.localPath.isNullOrBlank() || MediaPolicy.autoDownload(ctx, message.type))
    }
}

/**
 * What a body shows: E2EE media (a content key and IV from E2ee.open) is downloaded and decrypted
 * into the cache once allowed; otherwise the given url, the local copy, or the server URL.
 */
@Composable
private fun rememberMediaSource(message: ChatMessage, url: String?, allowed: Boolean): String? {
    val ctx = LocalContext.current
    val remote = message.mediaUrl
    val key = message.mediaKey
    val iv = message.mediaIv
    // A non-blank url that differs from the server URL wins, then a non-blank local path.
    val plain = url?.takeIf { it.isNotBlank() && it != remote } ?: message.localPath?.takeIf { it.isNotBlank() }
    // If any of the remote URL, key or IV is blank, the remote URL is used as it is.
    if (plain != null || remote.isNullOrBlank() || key.isNullOrBlank() || iv.isNullOrBlank()) return plain ?: remote
    var decrypted by remember(message.id) { mutableStateOf<String?>(null) }
    // The effect reruns when allowed flips to true. The null check stops a second download once a
    // path exists.
    LaunchedEffect(message.id, allowed) {
        if (allowed && decrypted == null) decrypted = withContext(Dispatchers.IO) { downloadEncryptedMedia(ctx, remote, key, iv, message) }
    }
    // Null until decryption finishes, so callers draw nothing and ignore taps meanwhile.
    return decrypted
}

/** The message as opened: a decrypted or local copy becomes its localPath, which the viewer prefers. */
private fun withSource(m: ChatMessage, src: String?) = if (src != null && src != m.mediaUrl) m.copy(localPath = src) else m

/**
 * An absolute path becomes a File so the image loader reads it from disk. Anything else is passed
 * on as a URL string.
 */
private fun mediaModel(src: String): Any = if (src.startsWith("/")) File(src) else src

/**
 * For example, 125 gives "2:05". Minutes do not wrap into hours, so 3725 gives "62:05".
 */
private fun mmss(seconds: Int) = "%d:%02d".format(seconds / 60, seconds % 60)

/** Levels from the waveform JSON (see VoiceResult), at most 28 bars; flat when missing. */
private fun waveformBars(json: String?): List<Float> {
    // Null or invalid JSON fails inside runCatching and yields an empty list. Non-numeric entries
    // come back as NaN from optDouble and are dropped.
    val levels = runCatching { JSONArray(json).let { a -> List(a.length()) { a.optDouble(it).toFloat() } } }.getOrNull()
        ?.filter { !it.isNaN() }.orEmpty()
    // With no usable levels, 28 flat bars at 0.35 are shown.
    if (levels.isEmpty()) return List(28) { 0.35f }
    if (levels.size <= 28) return levels
    // Picks evenly spaced samples. With 100 levels, bar 1 takes index 3 and bar 27 takes index 96.
    return List(28) { i -> levels[i * levels.size / 28] }
}
