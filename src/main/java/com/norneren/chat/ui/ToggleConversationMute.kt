/*
 * Flips one conversation's mute flag on the server, then copies the flipped flag into state.open
 * and toasts the new state.
 */
package com.norneren.chat.ui

import android.widget.Toast
import com.norneren.chat.Session
import com.norneren.chat.data.Conversation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun toggleConversationMute(
    state: ShellState, c: Conversation, ctx: android.content.Context, s: Session,
) {
    withContext(Dispatchers.IO) { runCatching { s.api.muteConversation(c.id, !c.isMuted) } }
        .onFailure { Toast.makeText(ctx, it.message ?: "Failed", Toast.LENGTH_SHORT).show(); return }
    state.open = c.copy(isMuted = !c.isMuted)
    // c still holds the old flag, so a chat that was unmuted is now muted.
    Toast.makeText(ctx, if (!c.isMuted) "Chat muted" else "Chat unmuted", Toast.LENGTH_SHORT).show()
}
