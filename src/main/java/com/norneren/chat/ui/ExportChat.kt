/*
 * Fetches a conversation export on the IO dispatcher, writes it to a JSON file in the cache
 * directory and offers it through a share chooser via a FileProvider URI; failures show a toast.
 */
package com.norneren.chat.ui

import android.content.Context
import android.content.Intent
import android.widget.Toast

import androidx.core.content.FileProvider

import com.norneren.chat.Session
import com.norneren.chat.data.Conversation

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportChat(session: Session, conv: Conversation, ctx: Context) {
    withContext(Dispatchers.IO) {
        runCatching { session.api.exportConversation(conv.id) }
    }.onSuccess { json ->
        val file = File(ctx.cacheDir, "chat-${conv.id.take(6)}.json").apply { writeText(json) }
        val uri = FileProvider.getUriForFile(ctx, "com.norneren.chat.files", file)
        ctx.startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND).apply {
                    type = "application/json"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    // Lets the receiving app read the content URI, which it could not open
                    // otherwise.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                },
                "Export chat",
            ),
        )
    }.onFailure {
        Toast.makeText(ctx, it.message ?: "Export failed", Toast.LENGTH_SHORT).show()
    }
}
