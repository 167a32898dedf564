/*
 * Replaces a group's avatar with a picked image. The image is copied from its content URI into a
 * cache file and uploaded. The returned URL is then set on the group, and the group info is
 * fetched again to refresh the open conversation. A failure at any step shows as a short toast.
 */
package com.norneren.chat.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import com.norneren.chat.Session
import com.norneren.chat.data.Conversation
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sends only the avatar field in the group update.
 */
private suspend fun updateGroupAvatar(session: Session, conv: Conversation, url: String) {
    session.api.updateGroup(conv.id, avatar = url)
}

internal suspend fun updateGroupAvatar(ctx: Context, uri: Uri, state: ShellState, conversation: Conversation, session: Session) {
    try {
        val mime = ctx.contentResolver.getType(uri) ?: "image/jpeg"
        // A mime containing "png" gets a .png name, and every other type, for example image/webp,
        // is named .jpg.
        val ext = if (mime.contains("png")) "png" else "jpg"
        val cacheFile = File(ctx.cacheDir, "gavatar-${System.currentTimeMillis()}.$ext")
        // A null stream from the resolver raises the error, which the catch shows as a toast.
        ctx.contentResolver.openInputStream(uri)?.use { input -> FileOutputStream(cacheFile).use { input.copyTo(it) } }
            ?: error("Could not read photo")
        // A plain file upload: the user-avatar endpoint would replace the user's own photo.
        val url = withContext(Dispatchers.IO) { session.api.uploadFile(cacheFile, mime) }
        withContext(Dispatchers.IO) { updateGroupAvatar(session, conversation, url) }
        val info = withContext(Dispatchers.IO) { session.api.groupInfo(conversation.id) }
        state.groupInfo = info
        // If the refetch returns null, the stored group info is cleared while the open
        // conversation keeps its earlier values.
        if (info != null) state.open = conversation.copy(
            groupTitle = info.title,
            title = info.title,
            memberCount = info.members.size,
            groupAvatar = info.avatar,
            groupDescription = info.description,
            myRole = info.myRole,
        )
    } catch (t: Throwable) {
        Toast.makeText(ctx, t.message ?: "Could not update group icon", Toast.LENGTH_SHORT).show()
    }
}
