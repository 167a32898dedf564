/*
 * Shows a full-screen prompt for an incoming ActiveCall and runs the side effects of ringing. On
 * entering composition, IncomingCallScreen removes the call notification, turns on the view's
 * keep-screen-on flag and starts the default ringtone. Leaving composition restores the flag and
 * stops the ringtone. A timer keyed on the call id fires onTimeout after 45 seconds, and onTimeout
 * defaults to onReject. Accept, reject and timeout are only reported through the callbacks, and
 * IncomingCallButton draws the two round action buttons.
 */
package com.norneren.chat.ui

import android.content.Context
import android.view.View
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norneren.chat.data.ActiveCall
import com.norneren.chat.push.CallActionReceiver
import com.norneren.chat.ui.components.UserAvatar
import com.norneren.chat.ui.components.pressScaleClick
import com.norneren.chat.ui.theme.emerald
import com.norneren.chat.ui.theme.teal
import kotlinx.coroutines.delay

/**
 * The pending timer calls the onTimeout captured in the composition where it started, so a
 * different lambda passed on a later recomposition is not the one it calls.
 */
@Composable
fun IncomingCallScreen(call: ActiveCall, onAccept: () -> Unit, onReject: () -> Unit, onTimeout: () -> Unit = onReject) {
    val view = LocalView.current
    // Dismiss the ringing screen if the call is not answered within 45 seconds.
    LaunchedEffect(call.id) {
        // Keyed on call.id, so a new id cancels this delay and starts a fresh 45-second wait.
        // Leaving composition also cancels it, so onTimeout cannot fire after the screen is gone.
        delay(45_000)
        onTimeout()
    }
    val context = LocalContext.current
    // Keyed on Unit, so this runs once per entry into composition. A change of call while shown
    // keeps the same ringtone and screen-on state.
    DisposableEffect(Unit) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
        // The ringing notification under this fixed id is removed once the full-screen prompt is
        // composed.
        nm.cancel(CallActionReceiver.NOTIFICATION_ID_CALL)
        // Keep the screen on while ringing; the previous setting is restored on dispose.
        val previousKeepScreenOn = view.keepScreenOn
        view.keepScreenOn = true
        // Play the default ringtone, looping where supported, until the screen goes away.
        var ringtone: android.media.Ringtone? = null
        // runCatching swallows any failure in lookup or playback, so the screen still works
        // without sound. If getRingtone throws or returns null, ringtone stays null and onDispose
        // has nothing to stop.
        runCatching {
            ringtone = android.media.RingtoneManager.getRingtone(
                context.applicationContext,
                android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_RINGTONE),
            )
            // isLooping is only set from API 28, so on older versions the ringtone plays through
            // once.
            if (android.os.Build.VERSION.SDK_INT >= 28) ringtone?.isLooping = true
            ringtone?.play()
        }
        onDispose {
            // Restoring the saved value rather than false keeps a keep-screen-on state that was
            // set before this screen appeared.
            view.keepScreenOn = previousKeepScreenOn
            runCatching { ringtone?.stop() }
        }
    }
    val transition = rememberInfiniteTransition(label = "incomingPulse")
    // Each 1400 ms leg takes scale from 1 to 1.18 and back, so the 168 dp outer ring swells to
    // about 198 dp and returns.
    val scale by transition.animateFloat(initialValue = 1f, targetValue = 1.18f, animationSpec = infiniteRepeatable(
        animation = tween(1400), repeatMode = RepeatMode.Reverse
    ), label = "ringScale")

    Column(
        modifier = Modifier.fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF064E3B), Color(0xFF111827))))
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        Spacer(Modifier.height(48.dp))
        Text(
            when {
                // The combined case is checked first, so a group video call gets its own label and
                // never falls into the group-only or video-only branches.
                call.group && call.video -> "Incoming group video call"
                call.group -> "Incoming group call"
                call.video -> "Incoming video call"
                else -> "Incoming voice call"
            },
            color = Color.White.copy(alpha = 0.8f), fontSize = 14.sp
        )
        Spacer(Modifier.height(40.dp))
        Box(contentAlignment = Alignment.Center) {
            // Only this outer ring is scaled. The 148 dp ring and 120 dp avatar stay fixed and are
            // drawn over it in order.
            Box(Modifier.size(168.dp).scale(scale).clip(CircleShape).background(teal.copy(alpha = 0.12f)))
            Box(Modifier.size(148.dp).clip(CircleShape).background(emerald.copy(alpha = 0.2f)))
            UserAvatar(call.name, call.photo, 120.dp)
        }
        Spacer(Modifier.height(20.dp))
        Text(call.name, color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.SemiBold)
        if (call.group) Text(
            text = if (call.participantNames.isNotEmpty()) {
                // At most five names are shown. With seven participants the first five appear and
                // the other two are not counted.
                call.participantNames.take(5).joinToString(", ")
            } else {
                "Group call"
            },
            color = Color.White.copy(alpha = 0.75f), fontSize = 14.sp, modifier = Modifier.padding(top = 6.dp)
        )
        Text("End-to-end encrypted", color = Color.White.copy(alpha = 0.55f), fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
        // The weight takes all leftover height, which pushes the button row toward the bottom
        // above the final 36 dp spacer.
        Spacer(Modifier.weight(1f))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
            // With SpaceEvenly, Decline sits on the left and Accept on the right, and the Accept
            // icon switches to a camera for video calls.
            IncomingCallButton(Icons.Default.CallEnd, "Decline", Color(0xFFDC2626), onReject)
            IncomingCallButton(if (call.video) Icons.Default.Videocam else Icons.Default.Call, "Accept", emerald, onAccept)
        }
        Spacer(Modifier.height(36.dp))
    }
}

@Composable
private fun IncomingCallButton(icon: ImageVector, label: String, color: Color, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.size(72.dp).clip(CircleShape).background(color).pressScaleClick(0.92f, onClick), contentAlignment = Alignment.Center) {
            Icon(icon, label, Modifier.size(32.dp), tint = Color.White)
        }
        // The same label is used as the icon's content description and as the visible caption.
        Text(label, color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp, modifier = Modifier.padding(top = 10.dp))
    }
}
