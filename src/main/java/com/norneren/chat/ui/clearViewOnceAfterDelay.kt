/*
 * Waits twelve seconds, then clears the media URL and local path of the matching message in the
 * state.
 */
package com.norneren.chat.ui

import com.norneren.chat.data.ChatMessage
import java.time.Instant
import kotlinx.coroutines.delay

suspend fun clearViewOnceAfterDelay(state: ShellState, message: ChatMessage) {
    delay(12000)
    state.messages = state.messages.map { m ->
        if (m.id == message.id) {
            // An open time already set is kept; only a null one is stamped with now.
            m.copy(
                mediaUrl = null,
                localPath = null,
                viewOnceOpenedAt = m.viewOnceOpenedAt ?: Instant.now().toString()
            )
        } else m
    }
}
