/*
 * Decrypts one message for the batch loop. Any failure becomes its message text, or "Failed".
 */
package com.norneren.chat.ui

import com.norneren.chat.data.Api

internal suspend fun decryptMessageTextInBatch(api: Api, id: String): String {
    return try { api.adminDecrypt(id) } catch (e: Throwable) { e.message ?: "Failed" }
}
