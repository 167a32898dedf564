/*
 * Packs a voice playback toggle into a function object. The seven values captured at construction
 * go unchanged to toggleVoicePlayback on every call, so a click handler can take this instance
 * instead of a lambda.
 */
package com.norneren.chat.ui

import android.media.MediaPlayer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import com.norneren.chat.data.ChatMessage

/**
 * No-argument action holding the values toggleVoicePlayback needs.
 */
class VoicePlayButtonAction(
    val source: String,
    val onPlay: (ChatMessage) -> Unit,
    val message: ChatMessage,
    val scope: RowScope,
    val player: MediaPlayer,
    val state: MutableState<Int>,
    val progress: MutableFloatState,
) : () -> Unit {
    override operator fun invoke() {
        // The state and progress holders pass by reference, so any write through them reaches
        // every reader of the same state.
        toggleVoicePlayback(source, onPlay, message, scope, player, state, progress)
    }
}
