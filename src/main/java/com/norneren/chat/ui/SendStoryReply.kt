package com.norneren.chat.ui

import android.content.Context
import android.widget.Toast
import com.norneren.chat.Session
import com.norneren.chat.data.StoryItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ── helper functions ─────────────────────────────────────────────────────────

/**
 * Sends a reply to a story by creating/finding the conversation and sending a message.
 */
internal suspend fun sendStoryReply(
    session: Session,
    item: StoryItem,
    text: String,
    state: ShellState,
    ctx: Context
) {
    runCatching {
        val convId = withContext(Dispatchers.IO) {
            // Player-owner and boss-admin stories reply in the bookie conversation; all others go
            // to the direct chat with the story's author (created when needed).
            when (item.contactKind) {
                "playerOwner", "bossAdmin" -> fetchOrCreateBookieConversation(session).id
                else -> createDirectChatId(session, item)
            }
        }
        withContext(Dispatchers.IO) { sendReply(session, convId, text, state) }
    }.onSuccess {
        // Toasts run after withContext returns, on the caller's dispatcher, so this must be called
        // from the main thread.
        Toast.makeText(ctx, "Reply sent", Toast.LENGTH_SHORT).show()
    }.onFailure { e ->
        Toast.makeText(ctx, e.message ?: "Could not reply", Toast.LENGTH_SHORT).show()
    }
}

/** Who posted the story, for where a reply goes: the official bookie ("bossAdmin") or any other contact. */
internal val StoryItem.contactKind: String
    get() = if (userId == officialBookieConversation().otherUser?.id) "bossAdmin" else "contact"
