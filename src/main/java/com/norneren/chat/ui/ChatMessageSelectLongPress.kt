package com.norneren.chat.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.norneren.chat.data.ChatMessage

/**
 * Long-press on a message row: haptic feedback, then toggles the message's
 * selection while `selecting`, otherwise makes it the action target.
 */
internal class ChatMessageSelectLongPress(
    private val haptics: HapticFeedback,
    private val selecting: Boolean,
    private val message: ChatMessage,
    private val selected: MutableState<Set<String>>,
    private val actionMsg: MutableState<ChatMessage?>,
) : () -> Unit {
    override fun invoke() {
        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        if (selecting) {
            // Writes back a new set with the id toggled. With {a, b}, pressing b gives {a} and
            // pressing c gives {a, b, c}.
            val cur = getSelected(selected)
            setSelected(
                selected,
                if (cur.contains(message.id)) cur - message.id else cur + message.id
            )
        } else {
            // Outside selection mode, a long-press never changes the selected set.
            setActionMsg(actionMsg, message)
        }
    }
}
