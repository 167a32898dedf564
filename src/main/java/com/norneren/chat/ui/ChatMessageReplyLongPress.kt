package com.norneren.chat.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.norneren.chat.data.ChatMessage

/**
 * Long-press gives haptic feedback, then makes this message the reply target held in
 * replyTo.
 */
internal class ChatMessageReplyLongPress(
    private val haptics: HapticFeedback,
    private val message: ChatMessage,
    private val replyTo: MutableState<ChatMessage?>,
) : () -> Unit {
    override fun invoke() {
        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        setReplyTo(replyTo, message)
    }
}
