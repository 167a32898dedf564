/*
 * Asks the server to keep a message, updates its copy in the state and shows a toast with the
 * outcome.
 */
package com.norneren.chat.ui

import android.content.Context
import android.widget.Toast
import com.norneren.chat.Session
import com.norneren.chat.data.ChatMessage

suspend fun keepMessage(state: ShellState, context: Context, session: Session, message: ChatMessage) {
    val kept = keepFlag(session, message)
    state.messages = state.messages.map { m ->
        if (m.id == message.id) {
            // A kept message loses its expiry; otherwise keep is set false and the expiry stays.
            m.copy(keep = kept, expiresAt = if (kept) null else m.expiresAt)
        } else m
    }
    Toast.makeText(context, if (kept) "Kept" else "Could not keep", Toast.LENGTH_SHORT).show()
}
