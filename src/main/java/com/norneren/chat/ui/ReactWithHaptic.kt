/*
 * Binds one message to a reaction callback. Each emoji pick first plays a text-handle-move haptic,
 * then passes the message and emoji to onReact.
 */
package com.norneren.chat.ui

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.norneren.chat.data.ChatMessage

internal class ReactWithHaptic(
    private val haptics: HapticFeedback,
    private val onReact: (ChatMessage, String) -> Unit,
    private val m: ChatMessage,
) : (String) -> Unit {
    override fun invoke(emoji: String) {
        haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        onReact(m, emoji)
    }
}
