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

internal suspend fun updateGroupAvatar(ctx: Context, uri: Uri, state: ShellState, conversation: Conversation, session: Session) {
    try {
        // Unknown types are treated as JPEG; only a type containing "png" gets a .png name.
        val mime = ctx.contentResolver.getType(uri) ?: "image/jpeg"
        val ext = if (mime.contains("png")) "png" else "jpg"
        val cacheFile = File(ctx.cacheDir, "gavatar-${System.currentTimeMillis()}.$ext")
        // A null stream throws here, so the catch below shows "Could not read photo".
        ctx.contentResolver.openInputStream(uri)?.use { input -> FileOutputStream(cacheFile).use { input.copyTo(it) } }
            ?: error("Could not read photo")
        val url = withContext(Dispatchers.IO) { session.api.uploadAvatar(cacheFile, mime) }
        // The icon is set only with the URL from a finished upload.
        withContext(Dispatchers.IO) { session.api.updateGroupIcon(conversation.id, url) }
        val info = withContext(Dispatchers.IO) { session.api.groupInfo(conversation.id) }
        state.groupInfo = info
        // A null result still clears groupInfo but leaves the open conversation unchanged.
        if (info != null) state.open = conversation.copy(
            name = info.title,
            title = info.title,
            members = info.members.size,
            avatar = info.avatar,
            description = info.description,
            myRole = info.myRole,
        )
    } catch (t: Throwable) {
        Toast.makeText(ctx, t.message ?: "Could not update group icon", Toast.LENGTH_SHORT).show()
    }
}
