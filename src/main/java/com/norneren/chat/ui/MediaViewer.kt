/*
 * Shows chat media in a full-screen, swipeable viewer and supports its save and share actions.
 * Messages and media records become viewer items. MediaViewerScreen pages through them and picks
 * an image, video, audio or file renderer by each item's type. Pulling the screen down past a
 * threshold closes it. Save and share both get a file from downloadToCache, which returns a local
 * file as is, or copies a content URI or an HTTP(S) download into the cache directory under a 128
 * MiB cap. saveMedia then copies that file into MediaStore, and shareMedia hands it to other apps
 * through FileProvider. Both do blocking disk and network work.
 */
package com.norneren.chat.ui

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.widget.MediaController
import android.widget.Toast
import android.widget.VideoView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.FileProvider
import coil.compose.AsyncImage
import com.norneren.chat.data.ChatMedia
import com.norneren.chat.data.ChatMessage
import com.norneren.chat.ui.theme.emerald
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * All downloads share this one client, so they also share its connection pool.
 */
private val DlClient = OkHttpClient.Builder().callTimeout(60, TimeUnit.SECONDS).build()

/** Build a viewer item from a message, or null if it has nothing renderable. */
fun ChatMessage.toViewerItem(): MediaViewerItem? {
    // The local copy wins over the remote URL, and blank strings count as missing. A message with
    // neither gives no item.
    val path = localPath?.takeIf { it.isNotBlank() } ?: mediaUrl?.takeIf { it.isNotBlank() }
        ?: return null
    // The title falls back from the file name to the message text, then to the type. For example,
    // type "VIDEO_NOTE" with no name or text gives "Video_note".
    val name = fileName?.takeIf { it.isNotBlank() } ?: content?.takeIf { it.isNotBlank() }
        ?: type.lowercase().replaceFirstChar { it.titlecase() }
    // Types are folded onto the renderer set, compared case-insensitively: a video note plays as a
    // video and a GIF opens in the image viewer. Other types pass through with their original
    // case, and the pager upper-cases them later.
    val typ = when {
        type.equals("VIDEO_NOTE", true) -> "VIDEO"
        type.equals("GIF", true) -> "IMAGE"
        else -> type
    }
    // The message content goes in as the caption, which the screen only shows over images.
    return MediaViewerItem(id, typ, path, name, content)
}

/**
 * Records with a blank URL are dropped. The title is the file name or, failing that, the raw type,
 * and the caption is empty.
 */
fun ChatMedia.toViewerItem(): MediaViewerItem? = url.takeIf { it.isNotBlank() }?.let {
    MediaViewerItem(id, type, it, fileName?.takeIf { name -> name.isNotBlank() } ?: type, "")
}

@Composable
fun MediaViewerScreen(items: List<MediaViewerItem>, initialIndex: Int, onClose: () -> Unit) {
    // An empty list closes the viewer at once. This also keeps lastIndex (-1) out of coerceIn
    // below, which would throw for an empty range.
    if (items.isEmpty()) { onClose(); return }
    // An out-of-range start index is clamped, so 7 with 3 items opens page 2.
    val pagerState = rememberPagerState(initialIndex.coerceIn(0, items.lastIndex)) { items.size }
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val dragOffset = remember { mutableFloatStateOf(0f) }
    val density = LocalDensity.current
    // This is the pull distance in pixels that closes the viewer; at density 3 it is 288px.
    val closeDrag = with(density) { 96.dp.toPx() }

    BackHandler { onClose() }

    // current follows the pager's current page, so the top bar, the caption and the drag key all
    // change on swipe.
    val current = items[pagerState.currentPage]
    Box(
        Modifier.fillMaxSize().background(Color.Black)
            .pointerInput(current.id) {
                detectVerticalDragGestures(
                    onDragCancel = { dragOffset.floatValue = 0f },
                    onDragEnd = {
                        if (dragOffset.floatValue >= closeDrag) onClose() else dragOffset.floatValue = 0f
                    },
                ) { change, dy ->
                    if (dy > 0f || dragOffset.floatValue > 0f) {
                        dragOffset.floatValue = (dragOffset.floatValue + dy).coerceAtLeast(0f)
                        change.consume()
                    }
                }
            }
            .graphicsLayer {
                translationY = dragOffset.floatValue
                // The fade and shrink grow with the pull. At exactly closeDrag, progress is 0.25,
                // giving alpha 0.75 and scale 0.97. Progress caps at 0.45 from 1.8 × closeDrag
                // onward, giving alpha 0.55 and scale 0.946.
                val progress = (dragOffset.floatValue / (closeDrag * 4f)).coerceIn(0f, 0.45f)
                alpha = 1f - progress
                scaleX = 1f - progress * 0.12f
                scaleY = 1f - progress * 0.12f
            }
    ) {
        HorizontalPager(pagerState, Modifier.fillMaxSize()) { page ->
            val item = items[page]
            // The type is matched case-insensitively. Any unknown type falls through to the
            // generic file page with its Open action.
            when (item.type.uppercase()) {
                "IMAGE" -> ZoomableImage(item.url, item.title)
                "VIDEO" -> FullscreenVideo(item.url)
                "AUDIO", "VOICE" -> FullscreenAudio(item)
                else -> FullscreenFile(item)
            }
        }
        // Top bar
        Row(
            Modifier.fillMaxWidth().statusBarsPadding().background(Color.Black.copy(alpha = 0.45f))
                .padding(horizontal = 4.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClose) { Icon(Icons.Filled.ArrowBack, "Close", tint = Color.White) }
            Text(current.title, color = Color.White, fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f))
            // Save and share both act on the current page's item. They run in the screen's
            // remembered scope, which is cancelled when the screen leaves composition.
            IconButton({ scope.launch { saveAndReport(ctx, current) } }) {
                Icon(Icons.Filled.Download, "Save to gallery", tint = Color.White)
            }
            IconButton({ scope.launch { shareOnIo(ctx, current) } }) {
                Icon(Icons.Filled.Share, "Share", tint = Color.White)
            }
        }
        // Prev/next arrows
        if (items.size > 1) {
            // Each arrow appears only when there is a page in its direction.
            if (pagerState.currentPage > 0) {
                IconButton({ scope.launch { pagerState.animateScrollToPage(pagerState.currentPage - 1) } },
                    Modifier.align(Alignment.CenterStart).padding(8.dp)) {
                    Icon(Icons.Filled.ChevronLeft, "Previous", tint = Color.White)
                }
            }
            if (pagerState.currentPage < items.lastIndex) {
                IconButton({ scope.launch { pagerState.animateScrollToPage(pagerState.currentPage + 1) } },
                    Modifier.align(Alignment.CenterEnd).padding(8.dp)) {
                    Icon(Icons.Filled.ChevronRight, "Next", tint = Color.White)
                }
            }
        }
        // Caption overlay
        if (current.caption.isNotBlank() && current.type.equals("IMAGE", true)) {
            Text(
                current.caption, color = Color.White, fontSize = 14.sp,
                modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.4f)).padding(16.dp)
            )
        }
    }
}

@Composable
private fun ZoomableImage(url: String, title: String) {
    // scale stays within 1 to 4. offset is the translation in pixels and is reset to zero whenever
    // scale returns to 1.
    val scale = remember { mutableFloatStateOf(1f) }
    val offset = remember { mutableStateOf(Offset.Zero) }
    // A tap while zoomed past 1.05 resets both scale and offset; at or below that, a tap does
    // nothing.
    Box(
        Modifier.fillMaxSize().pointerInput(url) {
            // A pinch, or a drag while zoomed in, transforms the picture; one finger at normal size
            // is not consumed, so it reaches the pager's swipe and the pull-down close.
            awaitEachGesture {
                // With requireUnconsumed false, a gesture starts even if another handler already
                // consumed the down event.
                awaitFirstDown(requireUnconsumed = false)
                // The loop runs until every pointer has lifted, which ends one gesture.
                do {
                    val event = awaitPointerEvent()
                    // The pan is added unscaled, so a 10px finger move shifts the picture 10px at
                    // any zoom.
                    if (event.changes.size > 1 || scale.floatValue > 1f) {
                        val pan = event.calculatePan()
                        // For example, at scale 2 a pinch that doubles the finger spread gives 4,
                        // a further spread stays at 4, and pinching below 1 clamps to 1.
                        scale.floatValue = (scale.floatValue * event.calculateZoom()).coerceIn(1f, 4f)
                        // Returning to scale 1 recentres the picture, so it cannot stay shifted at
                        // normal size.
                        offset.value = if (scale.floatValue == 1f) Offset.Zero else offset.value + pan
                        event.changes.forEach { it.consume() }
                    }
                } while (event.changes.any { it.pressed })
            }
        }.clickable { if (scale.floatValue > 1.05f) { scale.floatValue = 1f; offset.value = Offset.Zero } },
        contentAlignment = Alignment.Center
    ) {
        AsyncImage(
            model = viewerMediaModel(url),
            contentDescription = title,
            contentScale = ContentScale.Fit,
            modifier = Modifier.fillMaxSize().graphicsLayer {
                // The transform is applied in the draw layer, so the image keeps its fitted layout
                // size.
                scaleX = scale.floatValue; scaleY = scale.floatValue
                translationX = offset.value.x; translationY = offset.value.y
            }
        )
    }
}

/**
 * Strings starting with http (which also covers https), content: or file: go to Coil unchanged.
 * Anything else is treated as a filesystem path, so "/data/x.jpg" loads as a File.
 */
private fun viewerMediaModel(url: String): Any =
    if (url.startsWith("http", true) || url.startsWith("content:", true) || url.startsWith("file:", true))
        url
    else
        File(url)

@Composable
private fun FullscreenVideo(url: String) {
    // The factory runs once, when the view is created. Playback starts as soon as the video is
    // prepared, the MediaController gives seek and pause controls, and onRelease stops playback
    // when the page leaves composition.
    AndroidView(
        factory = { context ->
            VideoView(context).apply {
                setVideoURI(Uri.parse(url))
                val controller = MediaController(context)
                controller.setAnchorView(this)
                setMediaController(controller)
                setOnPreparedListener { start() }
            }
        },
        modifier = Modifier.fillMaxSize(),
        onRelease = { it.stopPlayback() }
    )
}

@Composable
private fun FullscreenAudio(item: MediaViewerItem) {
    // Each composable instance has one MediaPlayer, which onDispose frees.
    val player = remember { MediaPlayer() }
    var playing by remember { mutableStateOf(false) }
    // Setup errors, such as an unreadable source, are swallowed and leave the player unprepared.
    DisposableEffect(item.url) {
        try {
            player.setDataSource(item.url)
            // On completion, playing flips back to false, so the icon shows play again.
            player.setOnCompletionListener { playing = false }
            // prepareAsync returns at once. Playback only begins when the user taps the button
            // below.
            player.prepareAsync()
            player.setOnPreparedListener { }
        } catch (_: Throwable) {}
        // Each call is guarded separately, so release still runs if reset throws.
        onDispose { runCatching { player.reset() }; runCatching { player.release() } }
    }
    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        // If start or pause throws, runCatching skips the assignment after it, so playing still
        // matches the last call that succeeded.
        Box(
            Modifier.size(72.dp).background(emerald, CircleShape)
                .clickable { runCatching { if (playing) { player.pause(); playing = false } else { player.start(); playing = true } } },
            contentAlignment = Alignment.Center
        ) {
            Icon(if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow, null, tint = Color.White, modifier = Modifier.size(36.dp))
        }
        Text(item.title, color = Color.White, fontSize = 16.sp, modifier = Modifier.padding(top = 16.dp))
    }
}

@Composable
private fun FullscreenFile(item: MediaViewerItem) {
    val ctx = LocalContext.current
    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        Icon(Icons.Filled.InsertDriveFile, null, tint = Color.White, modifier = Modifier.size(64.dp))
        Text(item.title, color = Color.White, fontSize = 16.sp, modifier = Modifier.padding(start = 24.dp, top = 12.dp, end = 24.dp))
        Text(
            "Open", color = emerald, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(top = 16.dp).clickable {
                // Any exception, such as no app able to open the URI, is swallowed, and the tap
                // does nothing.
                runCatching {
                    val file = when {
                        item.url.startsWith("file://") -> File(Uri.parse(item.url).path.orEmpty())
                        item.url.startsWith("/") -> File(item.url)
                        else -> null
                    }
                    // An existing local file is opened through FileProvider. Otherwise the
                    // original string is parsed and opened as a URI, such as an https link.
                    val uri = file?.takeIf { it.exists() }?.let {
                        FileProvider.getUriForFile(ctx, "com.norneren.chat.files", it)
                    } ?: Uri.parse(item.url)
                    // NEW_TASK allows starting from a non-Activity context, and the read grant
                    // lets the receiving app open a content URI.
                    ctx.startActivity(
                        Intent(Intent.ACTION_VIEW, uri)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    )
                }
            }
        )
    }
}

// MARK: - Save & share
private const val MAX_VIEWER_MEDIA_BYTES = 128L * 1024L * 1024L

/**
 * Returns a readable file for the item, or null. It tries, in order: a local path, an earlier
 * cached copy, a content URI copy, then an HTTP(S) download.
 */
private fun downloadToCache(ctx: Context, item: MediaViewerItem): File? {
    val localFile = when {
        item.url.startsWith("file://") -> File(Uri.parse(item.url).path.orEmpty())
        item.url.startsWith("/") -> File(item.url)
        else -> null
    }
    // A local file is returned in place, not copied, and only if it is a regular file within the
    // cap. A missing or oversized local file gives null without any download.
    if (localFile != null) {
        return localFile.takeIf { it.exists() && it.isFile && it.length() <= MAX_VIEWER_MEDIA_BYTES }
    }
    // The extension comes from the type. For other types it comes from the title:
    // "Report.final.PDF" gives "PDF", and a title with no dot gives "bin". Non-alphanumerics are
    // stripped and the result is cut to 8 characters.
    val ext = when {
        item.type.equals("IMAGE", true) -> "jpg"
        item.type.equals("VIDEO", true) -> "mp4"
        item.type.equals("AUDIO", true) || item.type.equals("VOICE", true) -> "m4a"
        else -> item.title.substringAfterLast('.', "bin")
            .replace(Regex("[^A-Za-z0-9]"), "")
            .take(8)
            .ifBlank { "bin" }
    }
    // The cache name depends only on the id, so the same item always maps to the same file.
    // Characters outside A-Za-z0-9._- become underscores, and the id is cut to 32 characters. For
    // example, an IMAGE with id "msg:42/a" gives "share-msg_42_a.jpg".
    val out = File(ctx.cacheDir, "share-${item.id.replace(Regex("[^A-Za-z0-9._-]"), "_").take(32)}.$ext")
    // A non-empty cached copy within the cap is reused without reading the source again. A
    // zero-length file is written over.
    if (out.exists() && out.length() in 1..MAX_VIEWER_MEDIA_BYTES) return out
    return if (item.url.startsWith("content://")) {
        // runCatching is inline, so the return null inside it exits downloadToCache itself.
        runCatching {
            (ctx.contentResolver.openInputStream(Uri.parse(item.url)) ?: return null).use { input ->
                out.outputStream().use { output ->
                    var total = 0L
                    val buffer = ByteArray(256 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        // require throws once more than 128 MiB has been read. getOrElse then
                        // deletes the partial file and returns null. The check runs before the
                        // write, so the oversized chunk never reaches disk.
                        require(total <= MAX_VIEWER_MEDIA_BYTES)
                        output.write(buffer, 0, read)
                    }
                }
            }
            out
        }.getOrElse { out.delete(); null }
    } else {
        when {
            // Any other scheme, such as ftp or a relative path, gives null.
            !item.url.startsWith("http://") && !item.url.startsWith("https://") -> null
            else -> {
                // This is a blocking call, so callers run it on Dispatchers.IO. The 60-second call
                // timeout bounds the whole download; a failed or timed-out request gives null.
                (runCatching { DlClient.newCall(Request.Builder().url(item.url).build()).execute() }.getOrNull() ?: return null).use { response ->
                    if (!response.isSuccessful) return null
                    val body = response.body ?: return null
                    // contentLength is -1 when the size is unknown, so this only rejects a
                    // declared oversize. The byte count below enforces the cap in every case.
                    if (body.contentLength() > MAX_VIEWER_MEDIA_BYTES) return null
                    runCatching {
                        body.byteStream().use { input ->
                            out.outputStream().use { fileOut ->
                                var total = 0L
                                val buffer = ByteArray(256 * 1024)
                                while (true) {
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    total += read
                                    // This is the same cap check as in the content URI copy.
                                    require(total <= MAX_VIEWER_MEDIA_BYTES)
                                    fileOut.write(buffer, 0, read)
                                }
                            }
                        }
                        out
                    }.getOrElse {
                        // Any failed read, including a body larger than declared, must not leave
                        // a partial file in the share cache.
                        out.delete()
                        null
                    }
                }
            }
        }
    }
}

/**
 * Returns true once a MediaStore entry has been inserted, and false on any failure. It blocks on
 * downloadToCache's disk and network work.
 */
internal fun saveMedia(ctx: Context, item: MediaViewerItem): Boolean = runCatching {
    val file = downloadToCache(ctx, item) ?: return false
    // The MIME type comes from the item type only: every IMAGE is recorded as image/jpeg, and both
    // AUDIO and VOICE as audio/mp4.
    val mime = when (item.type.uppercase()) {
        "IMAGE" -> "image/jpeg"; "VIDEO" -> "video/mp4"; "AUDIO" -> "audio/mp4"
        "VOICE" -> "audio/mp4"; else -> "application/octet-stream"
    }
    // API 29 and up address the primary external volume. Older versions use the legacy URIs.
    // Non-image, non-video items go to Downloads on 29 and up, or to the generic files table
    // before that.
    val collection = when {
        item.type.equals("IMAGE", true) -> if (Build.VERSION.SDK_INT >= 29) MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        item.type.equals("VIDEO", true) -> if (Build.VERSION.SDK_INT >= 29) MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) else MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        else -> if (Build.VERSION.SDK_INT >= 29) MediaStore.Downloads.EXTERNAL_CONTENT_URI else MediaStore.Files.getContentUri("external")
    }
    // Characters not allowed in file names, and control characters, become underscores:
    // "a/b:c?.jpg" gives "a_b_c_.jpg". The result is capped at 120 characters, and a blank one
    // becomes "kestrel-" plus up to 6 characters of the id.
    val displayName = item.title.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_")
        .take(120).ifBlank { "kestrel-${item.id.take(6)}" }
    val values = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
        put(MediaStore.MediaColumns.MIME_TYPE, mime)
        if (Build.VERSION.SDK_INT >= 29) {
            // This gives, for example, Pictures/KestrelChat for images, Movies/KestrelChat for
            // videos and Download/KestrelChat for everything else.
            put(
                MediaStore.MediaColumns.RELATIVE_PATH,
                (if (item.type.equals("IMAGE", true)) Environment.DIRECTORY_PICTURES
                else if (item.type.equals("VIDEO", true)) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_DOWNLOADS)
                    + "/KestrelChat"
            )
            // IS_PENDING 1 keeps the new entry hidden from other apps until the copy finishes and
            // the update below clears it.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
    }
    // If the insert returns null, nothing is saved and the function returns false.
    val uri = ctx.contentResolver.insert(collection, values) ?: return false
    // This copies the cached file's bytes into the new entry.
    ctx.contentResolver.openOutputStream(uri)?.use { out -> file.inputStream().use { it.copyTo(out) } }
    if (Build.VERSION.SDK_INT >= 29) {
        values.clear(); values.put(MediaStore.MediaColumns.IS_PENDING, 0)
        ctx.contentResolver.update(uri, values, null, null)
    }
    true
}.getOrDefault(false)

/**
 * Blocks on downloadToCache. If no file can be produced, it shows a toast instead of a chooser.
 */
internal fun shareMedia(ctx: Context, item: MediaViewerItem) {
    val file = downloadToCache(ctx, item)
    if (file == null) {
        // The toast is posted to the main looper, so this branch works when called from a
        // background thread.
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(ctx, "Could not share", Toast.LENGTH_SHORT).show()
        }
        return
    }
    // getUriForFile throws IllegalArgumentException for a file outside the provider's configured
    // paths, and nothing here catches it.
    val uri = FileProvider.getUriForFile(ctx, "com.norneren.chat.files", file)
    // Wildcard MIME types by family let the chooser offer any app that handles that kind of media.
    val mime = when (item.type.uppercase()) {
        "IMAGE" -> "image/*"; "VIDEO" -> "video/*"
        "AUDIO", "VOICE" -> "audio/*"; else -> "*/*"
    }
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = mime
        putExtra(Intent.EXTRA_STREAM, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // NEW_TASK is set on the chooser because ctx may not be an Activity.
    ctx.startActivity(Intent.createChooser(intent, "Share").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
