/*
 * Toggles one message id in the shared selection set, but only while selecting is true; otherwise
 * a call does nothing.
 */
package com.norneren.chat.ui

import androidx.compose.runtime.MutableState
import com.norneren.chat.data.ChatMessage

internal class SelectMessageAction(
    private val selecting: Boolean,
    private val m: ChatMessage,
    private val selected: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        if (selecting) {
            // Builds a new set each time and assigns it.
            selected.value = if (m.id in selected.value) selected.value - m.id else selected.value + m.id
        }
    }
}
