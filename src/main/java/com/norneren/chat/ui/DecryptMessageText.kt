/*
 * Returns the decrypted text. On any error it returns the error's message, or "Failed" if there is
 * none.
 */
package com.norneren.chat.ui

import com.norneren.chat.data.Api

internal suspend fun decryptMessageText(api: Api, id: String): String {
    return try {
        api.adminDecrypt(id)
    } catch (e: Throwable) {
        e.message ?: "Failed"
    }
}
