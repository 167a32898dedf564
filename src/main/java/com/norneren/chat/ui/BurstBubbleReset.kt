/*
 * Shows a message's latest reaction as a 700 ms burst, but the first call only sets the primed
 * flag.
 */
package com.norneren.chat.ui

import androidx.compose.runtime.MutableState

import com.norneren.chat.data.ChatMessage

import kotlinx.coroutines.delay

suspend fun burstBubbleReset(
    m: ChatMessage,
    primedReact: MutableState<Boolean>,
    burst: MutableState<String?>,
    ) {
    if (!primedReact.value) primedReact.value = true
    else {
        // Takes the last of the reaction map's values in its iteration order, or null when the map
        // is empty.
        burst.value = m.reactions.values.lastOrNull()
        delay(700)
        burst.value = null
    }
}
