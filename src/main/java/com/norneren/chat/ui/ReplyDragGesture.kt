/*
 * Lets the user swipe a bubble rightward to trigger a reply, while selection mode is off. Each
 * drag updates the shared offset, arms once past 40% of maxPx with a single haptic pulse, and on
 * release fires the reply handler if still past that point. Every drag end or cancel resets
 * offset, dragging and armed.
 */
package com.norneren.chat.ui

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.replyDragGesture(
    selecting: Boolean,
    dragging: MutableState<Boolean>,
    armed: MutableState<Boolean>,
    dragPx: MutableFloatState,
    maxPx: Float,
    replyHandler: State<() -> Unit>,
    haptics: HapticFeedback,
){
    // While selecting, the function returns at once and no drag is detected.
    if (!selecting)
        detectHorizontalDragGestures(
            onDragStart = { dragging.value = true; armed.value = false },
            onDragEnd = {
                if (dragPx.floatValue > maxPx * 0.4f) replyHandler.value()
                dragPx.floatValue = 0f; dragging.value = false; armed.value = false
            },
            onDragCancel = {
                dragPx.floatValue = 0f; dragging.value = false; armed.value = false
            },
            onHorizontalDrag = { change, amount ->
                change.consume()
                val v = (dragPx.floatValue + amount).coerceAtLeast(0f)
                dragPx.floatValue = v
                if (!armed.value && v > maxPx * 0.4f) {
                    // Armed stays true until the drag ends or is cancelled, so the haptic fires at
                    // most once per drag. With maxPx 200, it fires once the offset passes 80.
                    armed.value = true
                    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                }
            },
        )
}
