/*
 * Draws the full-screen in-call UI for a one-to-one or group call. Remote and local WebRTC video
 * surfaces get their frames through CallEngine, with status text, a participant strip and two rows
 * of round buttons built by CallAction. Mute, speaker and camera are local Compose state that each
 * button flips before reporting the new value through its callback. Screen sharing is read from
 * ActiveCall and only requested through callbacks. Effects handle side work while the screen is
 * shown: they keep the display awake, run a seconds counter that restarts whenever connected
 * changes, and call onEnd after 45 seconds without a connection.
 */
package com.norneren.chat.ui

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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.ScreenShare
import androidx.compose.material.icons.filled.StopScreenShare
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.norneren.chat.CallEngine
import com.norneren.chat.data.ActiveCall
import com.norneren.chat.ui.components.UserAvatar
import com.norneren.chat.ui.theme.emerald
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer

/** Screen for a live call. */
@Composable
fun ActiveCallScreen(
    call: ActiveCall,
    engine: CallEngine,
    connected: Boolean,
    onEnd: () -> Unit,
    onMute: (Boolean) -> Unit,
    onSpeaker: (Boolean) -> Unit,
    onCamera: (Boolean) -> Unit,
    onFlip: () -> Unit,
    onShareScreen: () -> Unit = {},
    onStopShare: () -> Unit = {},
    onCallLink: () -> Unit = {},
    remoteSharing: Boolean = false,
) {
    // muted, camOn and secs use unkeyed remember, so they survive recomposition and a change of
    // call while this screen stays composed, and reset only when it leaves and re-enters
    // composition.
    var muted by remember { mutableStateOf(false) }
    // Keyed on call.id, so a different call resets the speaker to its default: on for video calls,
    // off for voice calls.
    var speakerOn by remember(call.id) { mutableStateOf(call.video) }
    var camOn by remember { mutableStateOf(call.video) }
    var secs by remember { mutableIntStateOf(0) }

    // Keep the screen awake for the duration of the call (no sleep/lock mid-call).
    val view = LocalView.current
    // Keyed on Unit, so it runs once per entry into composition. On dispose it restores the
    // earlier flag rather than forcing false, leaving any value set elsewhere intact.
    DisposableEffect(Unit) {
        val prev = view.keepScreenOn
        view.keepScreenOn = true
        onDispose { view.keepScreenOn = prev }
    }
    // Restarts on every change of connected and zeroes secs either way. While connected it counts
    // one per completed delay until the effect is cancelled by connected changing or the screen
    // leaving.
    LaunchedEffect(connected) {
        secs = 0
        if (connected) while (true) { kotlinx.coroutines.delay(1000); secs += 1 } else return@LaunchedEffect
    }
    // Ringing/connecting timeout — never let an outgoing call ring forever.
    LaunchedEffect(call.id, connected) {
        // Applies whenever the call is not connected, incoming or outgoing. A change of call.id or
        // connected cancels the pending delay and starts a fresh 45-second window, so connecting
        // in time means onEnd is never reached.
        if (!connected) { kotlinx.coroutines.delay(45_000); onEnd() }
    }
    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF064E3B), Color(0xFF111827))))
    ) {
        // Remote video fills the screen when this is a video call.
        if (call.video) {
            // The factory builds the renderer once and initialises it only if the engine has an
            // EGL context. update passes that same view to attachRemote. On release, runCatching
            // swallows any exception thrown by release().
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { ctx ->
                    SurfaceViewRenderer(ctx).apply {
                        // Aspect fill crops the remote frame to cover the screen instead of
                        // letterboxing it.
                        setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
                        setEnableHardwareScaler(true)
                        engine.getEglContext()?.let { init(it, null) }
                    }
                },
                update = { engine.attachRemote(it) },
                onRelease = { runCatching { it.release() } },
            )
        }
        Column(
            Modifier.fillMaxSize().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(36.dp))
            // Group cases are tested first, so a group call never shows a one-to-one label. For
            // example, a group call that is outgoing and not yet connected reads "Ringing group…".
            Text(
                text = when {
                    call.group && connected -> "Group ${if (call.video) "video" else "voice"} call"
                    call.group && call.outgoing -> "Ringing group…"
                    call.group -> "Connecting group…"
                    connected -> if (call.video) "Video call" else "Voice call"
                    call.outgoing -> "Ringing…"
                    else -> "Connecting…"
                },
                color = Color.White.copy(alpha = 0.8f), fontSize = 14.sp
            )
            // Once a video call connects the avatar is dropped, leaving the remote video visible
            // behind the text.
            if (call.video && connected) {
                Spacer(Modifier.height(8.dp))
            } else {
                Spacer(Modifier.height(28.dp))
                UserAvatar(call.name, call.photo, 112.dp)
                Spacer(Modifier.height(16.dp))
            }
            Text(call.name, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
            // Minutes are not capped at an hour: secs = 125 shows "2:05" and secs = 3725 shows
            // "62:05".
            Text(
                if (connected) "%d:%02d".format(secs / 60, secs % 60) else "Encrypted",
                modifier = Modifier.padding(top = 6.dp),
                color = if (connected) emerald else Color.White.copy(alpha = 0.7f), fontSize = 14.sp
            )
            // take(6) limits both the avatar row and the name list to the first six participants.
            // The negative spacing overlaps neighbouring avatars by 8 dp.
            if (call.group && call.participantNames.isNotEmpty()) {
                Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy((-8).dp), verticalAlignment = Alignment.Top) {
                    call.participantNames.take(6).forEach { n -> UserAvatar(n, null, 36.dp) }
                }
                Text(
                    call.participantNames.take(6).joinToString(" · "),
                    modifier = Modifier.padding(top = 8.dp),
                    color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp
                )
            }
            // Screen-share indicators (you or the other side).
            if (call.sharingScreen || remoteSharing) {
                Box(
                    Modifier.padding(top = 12.dp).clip(RoundedCornerShape(20.dp)).background(emerald.copy(alpha = 0.85f)).padding(horizontal = 14.dp, vertical = 6.dp)
                ) {
                    // When both flags are true, the local share message wins.
                    Text(
                        when { call.sharingScreen -> "You are sharing your screen"; else -> "They're sharing a screen" },
                        color = Color.White, fontSize = 13.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.Medium
                    )
                }
            }
            // The weighted spacer takes all free height, pushing the preview and controls to the
            // bottom.
            Spacer(Modifier.weight(1f))
            // Local preview (your camera) floats bottom-right when on.
            if (call.video && camOn) {
                // Composed only while camOn, so turning the camera off disposes this renderer
                // through onRelease and turning it back on builds a new one. setZOrderMediaOverlay
                // lets this surface draw over the full-screen remote SurfaceView, and setMirror
                // flips the preview horizontally.
                AndroidView(
                    modifier = Modifier.align(Alignment.End).size(width = 110.dp, height = 150.dp).clip(RoundedCornerShape(16.dp)),
                    factory = { ctx ->
                        SurfaceViewRenderer(ctx).apply {
                            setZOrderMediaOverlay(true)
                            setMirror(true)
                            setEnableHardwareScaler(true)
                            engine.getEglContext()?.let { init(it, null) }
                        }
                    },
                    update = { engine.attachLocal(it) },
                    onRelease = { runCatching { it.release() } },
                )
                Spacer(Modifier.height(16.dp))
            }
            // Controls row 1: core.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                // The state flips before the callback runs, so onMute receives the value after the
                // toggle. Speaker and camera follow the same order.
                CallAction(
                    if (muted) Icons.Default.MicOff else Icons.Default.Mic,
                    if (muted) "Unmute" else "Mute", muted
                ) { muted = !muted; onMute(muted) }
                CallAction(if (speakerOn) Icons.Default.VolumeUp else Icons.Default.VolumeOff, "Speaker", speakerOn) {
                    speakerOn = !speakerOn; onSpeaker(speakerOn)
                }
                // Voice calls get no camera or flip buttons.
                if (call.video) {
                    CallAction(if (camOn) Icons.Default.Videocam else Icons.Default.VideocamOff, "Camera", camOn) {
                        camOn = !camOn; onCamera(camOn)
                    }
                    CallAction(Icons.Default.Cameraswitch, "Flip", false) { onFlip() }
                }
            }
            Spacer(Modifier.height(14.dp))
            // Controls row 2: extras — screen share + call link.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                // The icon and label follow call.sharingScreen, not local state, so this button
                // changes only after the caller supplies an updated ActiveCall.
                CallAction(
                    if (call.sharingScreen) Icons.Default.StopScreenShare else Icons.Default.ScreenShare,
                    if (call.sharingScreen) "Stop share" else "Share screen", call.sharingScreen
                ) { if (call.sharingScreen) onStopShare() else onShareScreen() }
                CallAction(Icons.Default.Link, "Call link", false) { onCallLink() }
            }
            Spacer(Modifier.height(28.dp))
            // The red button calls onEnd directly and changes no local state.
            Box(
                Modifier.size(68.dp).clip(CircleShape).background(Color(0xFFDC2626)).clickable(onClick = onEnd),
                contentAlignment = Alignment.Center
            ) { Icon(Icons.Default.CallEnd, "End", Modifier.size(32.dp), tint = Color.White) }
            Spacer(Modifier.height(20.dp))
        }
    }
}

/**
 * Draws a 56 dp circular button with its label underneath. An active button is filled emerald
 * instead of translucent white. The label also serves as the icon's content description.
 */
@Composable
private fun CallAction(icon: ImageVector, label: String, active: Boolean = false, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            Modifier.size(56.dp).clip(CircleShape)
                .background(if (active) emerald else Color.White.copy(alpha = 0.15f)).clickable(onClick = onClick),
            contentAlignment = Alignment.Center
        ) { Icon(icon, label, Modifier.size(26.dp), tint = Color.White) }
        Text(label, modifier = Modifier.padding(top = 6.dp), color = Color.White.copy(alpha = 0.8f), fontSize = 12.sp)
    }
}
