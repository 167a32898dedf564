package com.norneren.chat.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import kotlin.math.abs

// Dragging left past 80px cancels; dragging up past 80px while staying near the start locks.
internal suspend fun AwaitPointerEventScope.voiceMicButtonGesture(
    haptics: HapticFeedback,
    onStart: () -> Unit,
    onCancelHint: (Boolean) -> Unit,
    onLock: () -> Unit,
    onEnd: (send: Boolean) -> Unit,
    dragging: MutableState<Boolean>,
    dx: MutableFloatState,
    dy: MutableFloatState,
) {
    // The haptic pulse and onStart fire on press, before any movement arrives.
    awaitFirstDown()
    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
    dragging.value = true; dx.floatValue = 0f; dy.floatValue = 0f; onStart()
    var locked = false; var cancelled = false; var released = false
    while (true) {
        // An empty event ends the loop with released still false, so nothing is sent.
        val ev = awaitPointerEvent(); val change = ev.changes.firstOrNull() ?: break
        val down = !change.changedToUpIgnoreConsumed() && ev.changes.any { it.pressed }
        if (down) {
            dx.floatValue = dx.floatValue + (change.position.x - change.previousPosition.x)
            dy.floatValue = dy.floatValue + (change.position.y - change.previousPosition.y)
            // Recomputed on every move, so dragging back right of -80px clears the cancel hint.
            change.consume(); cancelled = dx.floatValue < -80f; onCancelHint(cancelled)
            // Fires at most once. For example, dx -30 and dy -90 locks, but dx -90 cancels
            // instead.
            if (!locked && dy.floatValue < -80f && abs(dx.floatValue) < 80f) { onLock(); locked = true }
        } else { change.consume(); cancelled = dx.floatValue < -80f; released = true; break }
    }
    // Sends only on a real release that is not past the cancel threshold; a locked recording is
    // ended by the record bar's send or delete instead. The hint is always cleared.
    dragging.value = false; onCancelHint(false); if (!locked) onEnd(released && !cancelled)
}
