package com.norneren.chat.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/** When the first flag is set, sticks to the bottom unless the second flag is set, and then also resets the new-while-up count. */
internal class StickToBottomCollector(
    private val stickToBottom: MutableState<Boolean>,
    private val newWhileUp: MutableIntState,
) : FlowCollector<Pair<Boolean, Boolean>> {
    override suspend fun emit(value: Pair<Boolean, Boolean>) {
        // Pairs whose first value is false change nothing at all.
        val (shouldUpdate, scrolledUp) = value
        if (shouldUpdate) {
            stickToBottom.value = !scrolledUp
            if (!scrolledUp) {
                // The count is reset only when sticking to the bottom; scrolling up leaves it
                // alone.
                setNewWhileUp(newWhileUp, 0)
            }
        }
    }
}
