/*
 * Sends one chat message, encrypting its payload first when the API reports the conversation as
 * encrypted. A local file is swapped for an encrypted temporary file, and the encryption result
 * becomes the body. Listed non-file types get text encryption instead. The file is uploaded unless
 * a remote URL exists, and the temporary file is deleted afterwards.
 */
package com.norneren.chat.ui

import android.content.Context

import com.norneren.chat.Session
import com.norneren.chat.data.ChatMessage
import com.norneren.chat.data.E2ee

import java.io.File

internal suspend fun sendMediaMessage(
    localPath: String?,
    content: String,
    mime: String?,
    remoteUrl: String?,
    session: Session,
    convId: String,
    ctx: Context,
    type: String,
    st: ShellState,
    fileName: String?,
    duration: Int,
    waveform: String?,
    replyId: String?,
    viewOnce: Boolean,
    silent: Boolean,
    scheduledAt: String?,
): ChatMessage {
    var path = localPath
    var body = content
    var mimeType = mime
    val (recipientKeys, conversationEncrypted) = session.api.conversationMemberKeys(convId)
    var encryptedFile: File? = null
    try {
        if (conversationEncrypted && !path.isNullOrBlank()) {
            // An empty key list throws here, before any upload or send happens.
            check(recipientKeys.isNotEmpty()) { "Secure media keys are unavailable. Retry after recipients reconnect." }
            val plaintextFile = File(path)
            // A path that does not exist skips this block, leaving body, path and mime unchanged.
            if (plaintextFile.exists()) {
                val encrypted = E2ee.encryptFile(ctx, plaintextFile, recipientKeys, content)
                    ?: error("Secure media encryption failed")
                encryptedFile = encrypted.first
                body = encrypted.second
                path = encrypted.first.absolutePath
                // The upload then carries ciphertext under a generic binary type, and that type is
                // also passed to sendMedia.
                mimeType = "application/octet-stream"
            }
        } else if (
            conversationEncrypted &&
            type in listOf("TEXT", "POLL", "STICKER", "LOCATION", "CONTACT")
        ) {
            check(recipientKeys.isNotEmpty()) { "Secure message keys are unavailable. Retry after recipients reconnect." }
            body = E2ee.encryptText(ctx, content, recipientKeys)
                ?: error("Secure message encryption failed")
        }
        // Upload the local file only when no remote URL is known yet
        val mediaUrl = if (remoteUrl.isNullOrBlank() && !path.isNullOrBlank()) {
            session.api.uploadFile(File(path), mimeType ?: "application/octet-stream")
        } else {
            remoteUrl
        }
        // A duration of zero or less is sent as null.
        return session.api.sendMedia(
            convId, type, body, mediaUrl, st.user.id, fileName,
            if (duration > 0) duration else null, waveform,
            mimeType,
            replyId, viewOnce, silent, scheduledAt
        )
    } finally {
        // Runs after both success and failure, and removes only the file that encryption produced.
        encryptedFile?.delete()
    }
}
