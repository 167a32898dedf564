/*
 * Fetches and decrypts an end-to-end encrypted attachment through E2ee and returns the decrypted
 * file's absolute path, or null after any failure.
 */
package com.norneren.chat.ui

import android.content.Context
import android.util.Log

import com.norneren.chat.data.ChatMessage
import com.norneren.chat.data.E2ee

suspend fun downloadEncryptedMedia(
    context: Context,
    fileUrl: String,
    encryptedKeyBase64: String,
    ivBase64: String,
    message: ChatMessage
): String? {
    return runCatching {
        E2ee.downloadAndDecryptMedia(
            context,
            fileUrl,
            encryptedKeyBase64,
            ivBase64,
            message.id
        ).absolutePath
    }.onFailure {
        // Logs the failure with the message id, then getOrNull hands the caller null.
        Log.w("NorneRenMedia", "Encrypted media failed id=${message.id}: ${it.message}")
    }.getOrNull()
}
