/*
 * Animates the list to the last shown message, then clears the count of new messages and turns
 * sticking to the bottom back on.
 */
package com.norneren.chat.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.norneren.chat.data.ChatMessage

internal suspend fun scrollToLatest(
    listState: LazyListState,
    shown: List<ChatMessage>,
    stickToBottom: MutableState<Boolean>,
    newWhileUp: MutableIntState,
) {
    listState.animateScrollToItem(shown.lastIndex)
    // These updates run only after the suspending scroll returns.
    newWhileUp.intValue = 0
    stickToBottom.value = true
}
