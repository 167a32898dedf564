/*
 * Fetches a translation and stores it on the matching message in the state, or shows a toast when
 * none comes back.
 */
package com.norneren.chat.ui

import android.content.Context
import android.widget.Toast
import com.norneren.chat.Session
import com.norneren.chat.data.ChatMessage

suspend fun translateMessage(state: ShellState, context: Context, session: Session, message: ChatMessage) {
    val translated = translateText(session, message)
    // Both null from a failed request and blank text count as failure.
    if (!translated.isNullOrBlank()) {
        state.messages = state.messages.map { m ->
            if (m.id == message.id) m.copy(translation = translated) else m
        }
    } else {
        Toast.makeText(context, "Could not translate", Toast.LENGTH_SHORT).show()
    }
}
