/*
 * Pulses the tick's scale when the delivered or seen pair changes and at least one of them is set.
 */
package com.norneren.chat.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState

import com.norneren.chat.data.ChatMessage

suspend fun tickBubbleAnimation(
    m: ChatMessage,
    tick: Animatable<Float, AnimationVector1D>,
    lastTicks: MutableState<Pair<Boolean, Boolean>>,
    ) {
    val prev = lastTicks.value
    lastTicks.value = m.delivered to m.seen
    // Going from (true,false) to (true,true) pulses, but going to (false,false) does not.
    if (prev != lastTicks.value && (m.delivered || m.seen)) {
        // Snapping to 1 restarts any pulse in progress. The scale then rises to 1.38 over 90 ms
        // and settles back over 150 ms.
        tick.snapTo(1f)
        tick.animateTo(1.38f, tween(90))
        tick.animateTo(1f, tween(150))
    }
}
