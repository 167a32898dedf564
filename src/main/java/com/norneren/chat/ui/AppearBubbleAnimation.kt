/*
 * Springs a bubble's appear value to 1 with a slightly bouncy spring.
 */
package com.norneren.chat.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

import com.norneren.chat.data.ChatMessage

suspend fun appearBubbleAnimation(m: ChatMessage, appear: Animatable<Float, AnimationVector1D>) {
    // Only ids with the "local-" prefix animate; any other message leaves appear where it was.
    if (m.id.startsWith("local-"))
        appear.animateTo(1f, spring(dampingRatio = 0.72f, stiffness = 420f))
}
