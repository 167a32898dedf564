/*
 * A Compose screen for building a status in one of four modes: text on a coloured card, a photo or
 * video with a caption, a recorded voice clip, or a chosen audio track. All state lives in
 * remembered variables, and the selected tab decides both what is drawn and which StoryDraft the
 * Post button builds. Camera, gallery and video picking are handed to the caller's callbacks,
 * which return their result through pendingMedia and isVideo. Music comes from a GetContent
 * launcher, and voice comes from a VoiceCapture that the record button starts and stops. A single
 * caption string, text, is shared by every tab, so typing on one tab carries over to the others.
 */
package com.norneren.chat.ui

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import coil.compose.AsyncImage
import com.norneren.chat.ui.theme.ChipBg
import com.norneren.chat.ui.theme.Emerald
import com.norneren.chat.ui.theme.OnSurface
import com.norneren.chat.ui.theme.PageBg
import com.norneren.chat.ui.theme.TextMuted
import kotlinx.coroutines.delay

/**
 * Hex strings for the text card background, where the first entry is the default. The swatch row
 * parses each entry with parseColor and no fallback, so every entry must be in a form parseColor
 * accepts.
 */
private val BgColors = listOf("#10b981", "#14b8a6", "#0ea5e9", "#f59e0b", "#ef4444", "#8b5cf6")

@Composable
fun StoryComposerScreen(
    onClose: () -> Unit,
    onPost: (StoryDraft) -> Unit,
    onPickCamera: () -> Unit,
    onPickGallery: () -> Unit,
    onPickVideo: () -> Unit,
    pendingMedia: Uri? = null,
    isVideo: Boolean = false,
) {
    val context = LocalContext.current
    // Tab index 0 to 3, matching the label order in the tab row and the branches of both when
    // blocks; any other value would draw no body and make Post do nothing.
    var tab by remember { mutableStateOf(0) }
    var text by remember { mutableStateOf("") }
    var bgColor by remember { mutableStateOf(BgColors[0]) }
    var voiceUri by remember { mutableStateOf<Uri?>(null) }
    var musicUri by remember { mutableStateOf<Uri?>(null) }
    var musicTitle by remember { mutableStateOf<String?>(null) }
    var recording by remember { mutableStateOf(false) }
    // Whole seconds since recording began, written only by the recording effect below.
    var recSeconds by remember { mutableIntStateOf(0) }
    // Non-null only between a successful start() and the stop tap, and kept in state so the
    // dispose handler can still reach it.
    var voiceCapture by remember { mutableStateOf<VoiceCapture?>(null) }

    val audioLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            musicUri = uri
            // Keeps only the text after the last slash, so a segment like "Music/track.mp3"
            // becomes "track.mp3"; a null segment falls back to "Track".
            musicTitle = uri.lastPathSegment?.substringAfterLast('/') ?: "Track"
            // Jumps to the Music tab so the chosen track and its caption box are visible.
            tab = 3
        }
    }

    // Only a denial is reported here; on a grant, recording does not start by itself, because the
    // click handler returns right after launching the request and the user must tap again.
    val micPerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) Toast.makeText(context, "Microphone permission needed", Toast.LENGTH_SHORT).show()
    }

    // Keyed on pendingMedia, so each new non-null URI from the caller switches to the Photo tab; a
    // change back to null leaves the tab as it is.
    LaunchedEffect(pendingMedia) {
        if (pendingMedia != null) tab = 1
    }

    // Restarts whenever recording flips; while it is true, the loop polls every 200 ms and derives
    // the seconds from wall-clock time. For example, 2700 ms elapsed truncates to 2. A false value
    // ends the loop, and the relaunch cancels the old loop anyway.
    LaunchedEffect(recording) {
        if (recording) {
            val start = System.currentTimeMillis()
            while (recording) {
                delay(200)
                recSeconds = ((System.currentTimeMillis() - start) / 1000).toInt()
            }
        }
    }

    // Release any active recorder when the screen leaves composition
    DisposableEffect(Unit) {
        // Releases the recorder only if one is still held, which means the screen was left
        // mid-recording.
        onDispose { voiceCapture?.release() }
    }

    Column(
        Modifier.fillMaxSize().background(PageBg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(Modifier.fillMaxWidth().padding(4.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onClose) { Text("✕", color = OnSurface) }
            Text("New status", Modifier.weight(1f), color = OnSurface, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            // Each tab posts only when its content exists, and otherwise the tap silently does
            // nothing; captions are trimmed, and a blank caption gets a per-kind default.
            TextButton(onClick = {
                when (tab) {
                    0 -> if (text.isNotBlank()) onPost(StoryDraft("TEXT", text.trim(), bgColor))
                    // On this tab, pendingMedia alone decides whether a post happens; isVideo only
                    // picks the kind and the default caption.
                    1 -> if (pendingMedia != null) {
                        val kind = if (isVideo) "VIDEO" else "IMAGE"
                        val cap = text.trim().ifBlank { if (isVideo) "Video" else "Photo" }
                        onPost(StoryDraft(kind, cap, bgColor, pendingMedia))
                    }
                    2 -> voiceUri?.let { onPost(StoryDraft("VOICE", text.trim().ifBlank { "Voice status" }, bgColor, it)) }
                    // A blank caption falls back to the track title, then to "Music"; the title is
                    // also passed on as its own field.
                    3 -> musicUri?.let { onPost(StoryDraft("MUSIC", text.trim().ifBlank { musicTitle ?: "Music" }, bgColor, it, musicTitle)) }
                }
            }) { Text("Post", color = Emerald, fontWeight = FontWeight.Bold) }
        }
        Row(
            Modifier.padding(horizontal = 16.dp).horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            listOf("Text", "Photo", "Voice", "Music").forEachIndexed { i, label ->
                Text(label, Modifier.clickable { tab = i }, color = if (tab == i) Emerald else TextMuted, fontWeight = FontWeight.SemiBold)
            }
        }
        Spacer(Modifier.height(12.dp))

        when (tab) {
            0 -> {
                // If the stored hex fails to parse, the card uses the same green as the first
                // palette entry.
                val bg = runCatching { Color(android.graphics.Color.parseColor(bgColor)) }.getOrDefault(Color(0xFF10b981))
                Box(
                    Modifier.fillMaxWidth().height(320.dp).padding(horizontal = 16.dp).clip(RoundedCornerShape(16.dp)).background(bg),
                    contentAlignment = Alignment.Center,
                ) {
                    BasicTextField(
                        value = text,
                        onValueChange = { text = it },
                        modifier = Modifier.fillMaxWidth().padding(20.dp),
                        textStyle = androidx.compose.ui.text.TextStyle(color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Medium),
                        decorationBox = { inner ->
                            Box(contentAlignment = Alignment.Center) {
                                // The placeholder sits under the field inside the same centred Box
                                // and appears only while the text is empty.
                                if (text.isEmpty()) Text("Type a status", color = Color.White.copy(0.7f), fontSize = 20.sp)
                                inner()
                            }
                        },
                    )
                }
                Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                    BgColors.forEach { hex ->
                        val swatch = Color(android.graphics.Color.parseColor(hex))
                        Box(
                            Modifier.size(28.dp).clip(CircleShape).background(swatch).border(2.dp, if (bgColor == hex) OnSurface else Color.Transparent, CircleShape).clickable { bgColor = hex },
                        )
                    }
                }
            }
            1 -> {
                // With no media yet, the screen offers the three pickers; a chosen item returns
                // through pendingMedia, and the effect above keeps this tab selected.
                if (pendingMedia == null) {
                    Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                        ComposerPick("Camera", Icons.Default.CameraAlt, onPickCamera)
                        ComposerPick("Gallery", Icons.Default.Image, onPickGallery)
                        ComposerPick("Video", Icons.Default.Videocam, onPickVideo)
                    }
                } else {
                    Box(
                        Modifier.fillMaxWidth().height(320.dp).padding(horizontal = 16.dp).clip(RoundedCornerShape(16.dp)).background(Color.Black),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Video gets a plain label, not a preview; an image loads through Coil and
                        // is cropped to fill the box.
                        if (isVideo) Text("Video selected", color = Color.White)
                        else AsyncImage(
                            model = pendingMedia,
                            contentDescription = "Status photo",
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    }
                // The placeholder and the field share this Box, so the hint is drawn behind the
                // field until the first character is typed.
                Box(Modifier.padding(16.dp).fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(ChipBg).padding(12.dp)) {
                        if (text.isEmpty()) Text("Caption (optional)", color = TextMuted, fontSize = 14.sp)
                        BasicTextField(
                            value = text,
                            onValueChange = { text = it },
                            modifier = Modifier.fillMaxWidth(),
                            textStyle = androidx.compose.ui.text.TextStyle(color = OnSurface, fontSize = 15.sp),
                        )
                    }
                }
            }
            2 -> {
                Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        if (recording) "Recording… ${recSeconds}s" else if (voiceUri != null) "Voice ready" else "Tap to record a voice status",
                        color = OnSurface,
                    )
                    Spacer(Modifier.height(20.dp))
                    Box(
                        Modifier.size(84.dp).clip(CircleShape)
                            .background(if (recording) Color(0xFFdc2626) else Emerald)
                            .clickable {
                                // Stop path: the recorder is released and cleared whatever the
                                // outcome, and a null result from stop is reported as too short,
                                // with no clip kept.
                                if (recording) {
                                    val cap = voiceCapture
                                    val result = cap?.stop(true)
                                    cap?.release()
                                    voiceCapture = null
                                    recording = false
                                    if (result != null) {
                                        // The authority string must match a FileProvider declared
                                        // for the app, and the file must lie in one of its
                                        // configured paths, or getUriForFile throws.
                                        voiceUri = FileProvider.getUriForFile(context, "com.norneren.chat.files", result.file)
                                        tab = 2
                                    } else Toast.makeText(context, "Recording too short", Toast.LENGTH_SHORT).show()
                                } else {
                                    // Without microphone permission, this tap only requests it and
                                    // records nothing.
                                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                                        micPerm.launch(Manifest.permission.RECORD_AUDIO)
                                        return@clickable
                                    }
                                    val cap = VoiceCapture(context)
                                    // Recorder state is stored only when start() succeeds; a
                                    // failed start shows a toast and leaves the screen idle.
                                    if (cap.start()) {
                                        voiceCapture = cap
                                        recording = true
                                        recSeconds = 0
                                        // Clears any earlier clip, so Post on this tab does
                                        // nothing until the new recording is stopped.
                                        voiceUri = null
                                    } else Toast.makeText(context, "Could not start recording", Toast.LENGTH_SHORT).show()
                                }
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            imageVector = if (recording) Icons.Default.Stop else Icons.Default.Mic,
                            contentDescription = "Record",
                            tint = Color.White,
                            modifier = Modifier.size(36.dp),
                        )
                    }
                    // Shown only once a finished clip exists and recording has stopped.
                    if (voiceUri != null && !recording) {
                        Text("Hold to re-record or tap Post", Modifier.padding(top = 16.dp), color = TextMuted, fontSize = 13.sp)
                    }
                }
            }
            3 -> {
                Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    // Filters the system picker to audio MIME types; the picked URI arrives in
                    // audioLauncher's callback above.
                    ComposerPick("Choose track", Icons.Default.MusicNote) { audioLauncher.launch("audio/*") }
                    // The title and caption box appear only after a track has been picked.
                    if (musicUri != null) {
                        Text(musicTitle ?: "Track selected", Modifier.padding(top = 16.dp), color = OnSurface, fontWeight = FontWeight.SemiBold)
                        Box(Modifier.padding(top = 12.dp).fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(ChipBg).padding(12.dp)) {
                            if (text.isEmpty()) Text("Caption (optional)", color = TextMuted, fontSize = 14.sp)
                            BasicTextField(
                                value = text,
                                onValueChange = { text = it },
                                modifier = Modifier.fillMaxWidth(),
                                textStyle = androidx.compose.ui.text.TextStyle(color = OnSurface, fontSize = 15.sp),
                            )
                        }
                    }
                }
            }
        }

        Text("Disappears after 24 hours", Modifier.padding(16.dp), color = TextMuted, fontSize = 12.sp)
    }
}

/**
 * A round icon over a label; the whole column, including its padding, is the tap target, and the
 * label also serves as the icon's content description.
 */
@Composable
private fun ComposerPick(label: String, icon: ImageVector, onClick: () -> Unit) {
    Column(
        Modifier.clickable(onClick = onClick).padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.size(64.dp).clip(CircleShape).background(Emerald), contentAlignment = Alignment.Center) {
            Icon(icon, contentDescription = label, tint = Color.White, modifier = Modifier.size(28.dp))
        }
        Text(label, Modifier.padding(top = 8.dp), color = OnSurface, fontSize = 13.sp)
    }
}
