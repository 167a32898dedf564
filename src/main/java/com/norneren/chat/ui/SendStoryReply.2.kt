package com.norneren.chat.ui

import android.content.Context
import android.widget.Toast
import com.norneren.chat.Session
import com.norneren.chat.data.StoryItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Replies to a status: resolves the chat for it, then sends the text there.
 * Runs on IO; reports success or failure via toast.
 */
internal suspend fun sendStoryReply(session: Session, item: StoryItem, text: String,
                                    state: ShellState, ctx: Context) {
    // Both steps share one runCatching, so the send never runs if resolving the chat id throws;
    // that error's message is toasted instead.
    runCatching {
        val cid = withContext(Dispatchers.IO) { storyReplyChatId(session, item) }
        withContext(Dispatchers.IO) { sendStoryReplyMessage(session, cid, text, state) }
    }.onSuccess { Toast.makeText(ctx, "Reply sent", Toast.LENGTH_SHORT).show() }
        .onFailure { Toast.makeText(ctx, it.message ?: "Could not reply", Toast.LENGTH_SHORT).show() }
}
