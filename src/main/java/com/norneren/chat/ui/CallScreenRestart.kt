package com.norneren.chat.ui

import androidx.compose.runtime.Composable
import com.norneren.chat.CallEngine
import com.norneren.chat.data.ActiveCall

/** Re-runs the call screen with the arguments it was first composed with. */
@Composable
fun CallScreenRestart(
    call: ActiveCall,
    engine: CallEngine,
    connected: Boolean,
    onEnd: () -> Unit,
    onMute: (Boolean) -> Unit,
    onSpeaker: (Boolean) -> Unit,
    onCamera: (Boolean) -> Unit,
    onFlip: () -> Unit,
    onShareScreen: () -> Unit,
    onStopShare: () -> Unit,
    onCallLink: () -> Unit,
    remoteSharing: Boolean,
) {
    // The captured arguments are passed back as stored.
    ActiveCallScreen(
        call, engine, connected, onEnd, onMute, onSpeaker, onCamera,
        onFlip, onShareScreen, onStopShare, onCallLink, remoteSharing,
    )
}
