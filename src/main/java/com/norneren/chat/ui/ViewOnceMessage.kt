package com.norneren.chat.ui

import android.content.Context

import com.norneren.chat.data.ChatMessage
import com.norneren.chat.data.E2ee

import java.io.File
import java.net.URL

/**
 * Downloads and decrypts a view-once attachment into the local cache. Returns the message updated
 * with its local paths, or unchanged if there is nothing to decrypt or anything fails.
 */
internal fun openViewOnceMessage(
    opened: ChatMessage,
    abs: String?,
    ctx: Context,
    m: ChatMessage,
): ChatMessage {
    val key = opened.mediaKey
    val iv = opened.mediaIv
    // A missing URL, key or IV returns the message unchanged.
    if (abs.isNullOrBlank() || key.isNullOrBlank() || iv.isNullOrBlank()) return opened

    // Any network, decryption or write failure returns `opened` unchanged.
    return runCatching {
        val ciphertext = URL(abs).openStream().use { it.readBytes() }
        val plainBytes = E2ee.decryptBytes(ciphertext, key, iv)

        // Named by message id, so reopening the same message overwrites one file.
        val cacheFile = File(ctx.cacheDir, "view-once-${m.id}")
        cacheFile.writeBytes(plainBytes)

        opened.copy(localPath = cacheFile.absolutePath)
    }.getOrDefault(opened)
}
