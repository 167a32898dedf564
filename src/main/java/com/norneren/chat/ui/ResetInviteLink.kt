/*
 * Asks the server for a replacement group invite link, copies the new link to the clipboard and
 * toasts the outcome.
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

/** Reset the group invite link and copy the new link. */
internal suspend fun resetInviteLink(session: Session, conv: Conversation, ctx: Context) {
    // Only the reset request leaves the caller's context; the clipboard and toast calls below run
    // where the function was called.
    withContext(Dispatchers.IO) { runCatching { session.api.resetGroupInvite(conv.id) } }
        .onSuccess { link ->
            val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Copies the second component of the returned value.
            cm.setPrimaryClip(ClipData.newPlainText("Group invite", link.second))
            Toast.makeText(ctx, "New invite link copied", Toast.LENGTH_SHORT).show()
        }
        .onFailure {
            Toast.makeText(ctx, it.message ?: "Could not reset link", Toast.LENGTH_SHORT).show()
        }
}
