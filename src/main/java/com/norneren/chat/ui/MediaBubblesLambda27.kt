package com.norneren.chat.ui

import android.media.MediaPlayer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import com.norneren.chat.data.ChatMessage

/**
 * No-argument action holding the values lambda27Body needs.
 */
class MediaBubblesLambda27(
    val label: String,
    val onAction: (ChatMessage) -> Unit,
    val message: ChatMessage,
    val scope: RowScope,
    val player: MediaPlayer,
    val state: MutableState<Int>,
    val floatState: MutableFloatState,
) : () -> Unit {
    /**
     * Forwards the held values unchanged, in declaration order.
     */
    override operator fun invoke() {
        lambda27Body(label, onAction, message, scope, player, state, floatState)
    }
}
