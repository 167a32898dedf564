/*
 * Builds two Compose screens for attaching content in chat: a sheet with a view-once switch and a
 * grid of colored tiles, and a full-screen round video-note recorder. The sheet keeps no state of
 * its own. The caller owns the view-once flag, and each tile tap is passed back as an AttachKind
 * through onPick. The recorder stores recording, seconds and error text in remembered state and
 * drives a single VideoNoteCapture. The SurfaceView callback sets or clears the preview, the
 * record button starts and stops the capture, a timer effect stops it automatically at 60 seconds,
 * and release() runs on cancel or when the recorder leaves composition.
 */
package com.norneren.chat.ui

import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Casino
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Payment
import androidx.compose.material.icons.filled.Poll
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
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
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.norneren.chat.ui.theme.chipBg
import com.norneren.chat.ui.theme.emerald
import com.norneren.chat.ui.theme.onSurface
import com.norneren.chat.ui.theme.textMuted
import java.io.File
import kotlinx.coroutines.delay

/**
 * The switch only shows viewOnce and reports flips through onViewOnce, so it moves only if the
 * caller stores the new value and recomposes. Taps are passed out as an AttachKind; nothing here
 * opens a picker.
 */
@Composable
fun AttachSheet(
    viewOnce: Boolean,
    onViewOnce: (Boolean) -> Unit,
    onPick: (AttachKind) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The timer icon is emerald while view-once is on and muted otherwise, which gives a
            // second cue next to the switch.
            Icon(
                imageVector = Icons.Default.Timer,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = if (viewOnce) emerald else textMuted,
            )
            // weight(1f) gives the label all leftover width, which pushes the Switch to the right
            // edge.
            Text(
                "View once",
                modifier = Modifier
                    .padding(start = 8.dp)
                    .weight(1f),
                color = onSurface,
                fontSize = 13.sp,
            )
            Switch(
                checked = viewOnce,
                onCheckedChange = onViewOnce,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Color.White,
                    checkedTrackColor = emerald,
                ),
            )
        }
        // Quick categories
        val rows = listOf(
            listOf(
                Triple(AttachKind.Game, Icons.Default.Casino, Color(0xFF1FAE56)),
                Triple(AttachKind.Payment, Icons.Default.Payment, Color(0xFF00A884)),
                Triple(AttachKind.Withdraw, Icons.Default.AccountBalance, Color(0xFF2563EB)),
                Triple(AttachKind.Gallery, Icons.Default.Image, Color(0xFF059669)),
            ),
            listOf(
                Triple(AttachKind.Camera, Icons.Default.CameraAlt, Color(0xFFDB2777)),
                Triple(AttachKind.RateCard, Icons.Default.ReceiptLong, Color(0xFFEA580C)),
                Triple(AttachKind.Document, Icons.Default.Description, Color(0xFF7C3AED)),
                Triple(AttachKind.Location, Icons.Default.LocationOn, Color(0xFF64748B)),
            ),
            // The poll creator (ShellState.pollOpen → PollComposeDialog) had no other way in.
            listOf(Triple(AttachKind.Poll, Icons.Default.Poll, Color(0xFF0891B2))),
        )

        // Covers more kinds than the grid shows, such as Gif and VideoNote. Entries without a tile are
        // simply unused here.
        val labels = mapOf(
            AttachKind.Game to "Matka Bet",
            AttachKind.Payment to "Pay/QR",
            AttachKind.Withdraw to "Withdrawal",
            AttachKind.Gallery to "Gallery",
            AttachKind.Camera to "Camera",
            AttachKind.RateCard to "Rate Card",
            AttachKind.Document to "Document",
            AttachKind.Location to "Location",
            AttachKind.Gif to "GIF",
            AttachKind.Sticker to "Stickers",
            AttachKind.Poll to "Poll",
            AttachKind.VideoNote to "Video note",
        )
        // Each inner list becomes one Row, giving 4, 4 and 1 tiles; with SpaceEvenly the single
        // Poll tile ends up horizontally centered.
        for (row in rows) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 0.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top,
            ) {
                for ((kind, vec, color) in row) {
                    // Every kind placed in the grid has a label, so the enum-name fallback appears
                    // only if a tile is added without a matching entry.
                    val label = labels[kind] ?: kind.name
                    // The lambda captures this iteration's kind, so each tile reports its own
                    // AttachKind.
                    AttachTile(kind, vec, color, label) { onPick(kind) }
                }
            }
        }
    }
}

/**
 * Draws one tile: a 52dp colored circle holding a white 24dp icon, with a one-line caption
 * underneath.
 */
@Composable
private fun AttachTile(
    kind: AttachKind,
    icon: ImageVector,
    tint: Color,
    label: String,
    onClick: () -> Unit,
) {
    // The fixed 72dp width keeps every tile the same size whatever its label, and the whole
    // column, circle and caption alike, is the tap target.
    Column(modifier = Modifier.clickable(onClick = onClick).width(72.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier
                .size(52.dp)
                .clip(CircleShape)
                .background(tint),
            contentAlignment = Alignment.Center,
        ) {
            // The label also serves as the accessibility description, so screen readers announce
            // the same text the caption shows.
            Icon(icon, contentDescription = label, modifier = Modifier.size(24.dp), tint = Color.White)
        }
        Spacer(Modifier.height(6.dp))
        // Long labels are cut to one line with an ellipsis rather than wrapping, which keeps every
        // tile in a row the same height.
        Text(label, color = textMuted, fontSize = 11.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
    }
}

// ── Video-note recorder (60s, dark, round frame) ───────────────────────────

@Composable
fun VideoNoteRecorder(onCancel: () -> Unit, onRecorded: (File, Int) -> Unit) {
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    var recording by remember { mutableStateOf(false) }
    var seconds by remember { mutableIntStateOf(0) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // remember keeps one VideoNoteCapture across recompositions, so preview, start, stop and
    // release all act on the same object.
    val capture = remember { VideoNoteCapture(context) }

    // This calls release() whenever the recorder leaves composition, including after the caller
    // removes it following onRecorded or onCancel.
    DisposableEffect(Unit) { onDispose { capture.release() } }

    // The effect is keyed on recording, so each change cancels the running loop and starts a fresh
    // one. Starting a recording therefore resets the counter to zero.
    LaunchedEffect(recording) {
        // When idle, the effect does nothing and seconds keeps its last value, so the timer still
        // shows the length just recorded.
        if (!recording) return@LaunchedEffect
        seconds = 0
        // There is one increment per delay(1000), so seconds counts whole elapsed seconds, and the
        // loop exits after the 60th tick with seconds = 60.
        while (recording && seconds < 60) {
            delay(1000)
            seconds++
        }
        // If recording is still true here, the 60-second cap was reached rather than a manual
        // stop. The flag is cleared before stop() and the result is delivered exactly as the
        // button does it.
        if (recording) {
            recording = false
            // When stop() returns null, onRecorded is not called. Otherwise the file and the Int
            // duration are passed on unchanged.
            capture.stop()?.let { (file, dur) -> onRecorded(file, dur) }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0B141A)),
        contentAlignment = Alignment.TopStart,
    ) {
        // Round video-note frame in the center.
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .size(280.dp)
                .clip(CircleShape)
                .background(Color(0xFF1F2C34)),
            contentAlignment = Alignment.Center,
        ) {
            // The factory builds the SurfaceView once, and its holder callback, not recomposition,
            // decides when the capture has a preview target.
            AndroidView(
                factory = { ctx ->
                    SurfaceView(ctx).apply {
                        holder.addCallback(object : SurfaceHolder.Callback {
                            // capture.preview is set only after the surface exists and is cleared
                            // when the surface is destroyed, so it is null whenever there is no
                            // surface.
                            override fun surfaceCreated(holder: SurfaceHolder) { capture.preview = holder }
                            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
                            override fun surfaceDestroyed(holder: SurfaceHolder) { capture.preview = null }
                        })
                    }
                },
                modifier = Modifier.fillMaxSize(),
            )
            if (!recording) {
                Text("Tap to record\nup to 60s", color = Color.White, fontSize = 14.sp)
            }
        }

        // Top-center: title and timer text
        Column(modifier = Modifier.align(Alignment.TopCenter).padding(top = 48.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Text("Video note", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            // Shows minutes and zero-padded seconds: 0 gives "0:00 / 1:00", 7 gives "0:07 / 1:00",
            // and the 60 cap gives "1:00 / 1:00". The text is red while recording and muted when
            // idle.
            Text(
                "%d:%02d / 1:00".format(seconds / 60, seconds % 60),
                modifier = Modifier.padding(top = 6.dp),
                color = if (recording) Color(0xFFDC2626) else textMuted,
                fontSize = 14.sp,
            )
            // The error appears only after a failed start; the next tap on the record button
            // clears it before trying again.
            errorMessage?.let {
                Text(it, modifier = Modifier.padding(top = 6.dp), color = Color(0xFFDC2626), fontSize = 12.sp)
            }
        }

        // Bottom: cancel + record button
        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 48.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(28.dp),
        ) {
            // Cancel calls capture.release() before onCancel(); the DisposableEffect calls
            // release() again once the recorder leaves composition.
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(chipBg)
                    .clickable { capture.release(); onCancel() },
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Default.Close, contentDescription = "Cancel", tint = onSurface)
            }

            // One button both starts and stops. When idle it is emerald with a camera icon, and
            // while recording it is red with a send icon, so the stopping tap also sends.
            Box(
                modifier = Modifier
                    .size(72.dp)
                    .clip(CircleShape)
                    .background(if (recording) Color(0xFFDC2626) else emerald)
                    .clickable {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        if (!recording) {
                            errorMessage = null
                            // recording takes start()'s Boolean result, so a failed start leaves
                            // the screen idle and the timer loop never runs.
                            recording = capture.start()
                            if (!recording) errorMessage = "Could not start camera"
                        } else {
                            // Because recording is cleared first, the timer loop, whether
                            // cancelled by the key change or waking from delay, sees false and
                            // skips its own stop() call.
                            recording = false
                            capture.stop()?.let { (file, dur) -> onRecorded(file, dur) }
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                if (recording) {
                    Icon(Icons.Default.Send, contentDescription = "Send", tint = Color.White)
                } else {
                    Icon(Icons.Default.Videocam, contentDescription = "Record", modifier = Modifier.size(32.dp), tint = Color.White)
                }
            }

            // This empty 48dp spacer mirrors the 48dp cancel button, so with equal 28dp gaps the
            // record button sits at the row's center.
            Spacer(Modifier.size(48.dp))
        }
    }
}
