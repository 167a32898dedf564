package com.norneren.chat.ui

import android.media.MediaPlayer
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.AsyncImage
import com.norneren.chat.data.StoryItem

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
    // A missing or malformed bgColor makes parseColor throw, so such stories fall back to the
    // fixed green.
    val bg = runCatching { Color(android.graphics.Color.parseColor(item.bgColor)) }.getOrDefault(Color(0xFF10B981))

    // MUSIC prefers musicUrl and falls back to mediaUrl. IMAGE, VIDEO and text stories can still
    // carry a background musicUrl.
    val url = when (item.type.uppercase()) {
        "MUSIC" -> item.musicUrl ?: item.mediaUrl
        "VOICE" -> item.mediaUrl
        else -> item.musicUrl
    }

    // Keyed on id and url, so switching stories releases the old player before a new one is built.
    DisposableEffect(item.id, url) {
        // Created even when nothing will play, so onDispose always has a player to release.
        val player = MediaPlayer()
        // VIDEO playback belongs to the VideoView below, so this player stays idle for video
        // stories.
        if (!url.isNullOrBlank() && !item.type.equals("VIDEO", ignoreCase = true)) {
            // A bad URL or player error is swallowed, and the story still renders without sound.
            try {
                player.setDataSource(url)
                player.isLooping = item.type.equals("MUSIC", ignoreCase = true)
                // Only startPaused decides whether audio starts. Later changes to paused do not
                // reach this player.
                player.setOnPreparedListener { if (!startPaused) it.start() }
                player.prepareAsync()
            } catch (_: Throwable) {}
        }
        onDispose {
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
            // This returns from the whole body, so a video story without mediaUrl draws nothing.
            if (videoUrl.isNullOrBlank()) return
            // The factory runs once per key, so the id key forces a fresh VideoView with the new
            // path.
            key(item.id) {
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { ctx ->
                    VideoView(ctx).apply {
                        setVideoPath(videoUrl)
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
                        // The isPlaying checks keep repeated recompositions from restarting or
                        // re-pausing playback.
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
