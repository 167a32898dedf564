/*
 * Forwards a chat message to another conversation, re-encrypting it when it was encrypted.
 * forwardMessage runs forwardSecurely on the IO dispatcher and shows its Result as a toast.
 * forwardSecurely either lets the server forward plain messages by id, or fetches the target's
 * member keys, re-encrypts the text or media on the device and sends it as a new message.
 */
package com.norneren.chat.ui

import android.content.Context
import com.norneren.chat.Session
import com.norneren.chat.data.ChatMessage
import com.norneren.chat.data.Conversation
import com.norneren.chat.data.E2ee
import java.io.File
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Forward a message to another conversation.
 * Encrypted messages are re-encrypted for the target conversation's members.
 */
suspend fun forwardSecurely(
    message: ChatMessage, session: Session, conversation: Conversation, context: Context, state: ShellState
): Result<Any> = runCatching {
    // Plain messages are forwarded by id on the server, so no keys are fetched.
    if (!message.encrypted) {
        session.api.forwardMessage(message.id, conversation.id)
        return@runCatching Unit
    }
    val (keys, prepared) = session.api.conversationMemberKeys(conversation.id)
    // check throws here, and runCatching turns that into a failed Result whose message the toast
    // shows.
    check(prepared && keys.isNotEmpty()) { "Every recipient must enable secure messaging first" }
    if (!message.mediaUrl.isNullOrBlank()) {
        // Uses the local copy if its file exists; otherwise downloads and decrypts it, failing if
        // the key or iv is null.
        val localMedia = message.localPath?.let(::File)?.takeIf(File::exists)
            ?: E2ee.downloadAndDecryptMedia(
                context, message.mediaUrl,
                message.mediaKey ?: error("Secure media key is unavailable"),
                message.mediaIv ?: error("Secure media key is unavailable"), message.id
            )
        val (encryptedFile, encryptedKey) = E2ee.encryptFile(context, localMedia, keys, message.content)
            ?: error("Secure media encryption failed")
        // finally deletes the temporary encrypted file whether the upload and send succeed or
        // throw.
        try {
            val mediaUrl = session.api.uploadFile(encryptedFile, "application/octet-stream")
            session.api.sendMedia(
                conversation.id, message.type, encryptedKey, mediaUrl, state.user.id, message.fileName,
                message.duration.takeIf { it > 0 }, message.waveform, "application/octet-stream"
            )
        } finally { encryptedFile.delete() }
    } else {
        val encrypted = E2ee.encryptText(context, message.content, keys)
            ?: error("Secure message encryption failed")
        session.api.sendText(conversation.id, encrypted, state.user.id, type = message.type)
    }
}

internal suspend fun forwardMessage(
    m: ChatMessage,
    session: Session,
    target: Conversation,
    ctx: Context,
    st: ShellState,
) {
    val result = withContext(Dispatchers.IO) {
        forwardSecurely(m, session, target, ctx, st)
    }
    if (result.isSuccess) {
        Toast.makeText(ctx, "Forwarded to ${target.displayName}", Toast.LENGTH_SHORT).show()
    }
    // Shows the exception's message, such as the recipients check text, or a generic one when it
    // has none.
    result.exceptionOrNull()?.let { error ->
        Toast.makeText(ctx, error.message ?: "Could not forward securely", Toast.LENGTH_SHORT).show()
    }
}
