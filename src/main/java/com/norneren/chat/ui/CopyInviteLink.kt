/*
 * Fetches a group's invite link, copies it to the clipboard and confirms by toast; errors are
 * toasted instead.
 */
package com.norneren.chat.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import com.norneren.chat.Session
import com.norneren.chat.data.Conversation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Fetch the group invite link and copy it to the clipboard. */
internal suspend fun copyInviteLink(session: Session, conv: Conversation, ctx: Context) {
    // Runs the request on the IO dispatcher; runCatching captures exceptions as a Result, whose
    // handlers run back on the caller's context.
    withContext(Dispatchers.IO) { runCatching { session.api.groupInvite(conv.id) } }
        .onSuccess { link ->
            val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("Group invite", link.second))
            Toast.makeText(ctx, "Invite link copied", Toast.LENGTH_SHORT).show()
        }
        .onFailure {
            // Uses fixed text when the exception has no message.
            Toast.makeText(ctx, it.message ?: "Could not get invite link", Toast.LENGTH_SHORT).show()
        }
}
