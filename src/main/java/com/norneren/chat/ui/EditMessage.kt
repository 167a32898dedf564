/*
 * Edits a message on the IO dispatcher, encrypting the new text for conversation members when the
 * message is encrypted. It then patches the local list on success or shows the failure message in
 * a toast.
 */
package com.norneren.chat.ui

import android.content.Context
import android.widget.Toast

import com.norneren.chat.Session
import com.norneren.chat.data.ChatMessage
import com.norneren.chat.data.E2ee

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun editMessage(
    message: ChatMessage,
    session: Session,
    ctx: Context,
    text: String,
    st: ShellState,
) {
    val result = withContext(Dispatchers.IO) {
        runCatching {
            // Encrypted messages are re-encrypted for every member key before the edit is sent.
            val payload = if (message.encrypted) {
                val (members, complete) = session.api.conversationMemberKeys(message.conversationId)
                // An incomplete or empty key set throws, so the edit is not sent.
                check(complete && members.isNotEmpty()) { "Secure edit keys are unavailable" }
                E2ee.encryptText(ctx, text, members)
                    ?: error("Secure message encryption failed")
            } else {
                text
            }
            session.api.editMessage(message.id, payload)
        }
    }
    if (result.isSuccess) {
        st.messages = st.messages.map {
            // The local copy gets the plaintext, not the encrypted payload, and is flagged edited.
            if (it.id == message.id) it.copy(content = text, edited = true) else it
        }
    }
    result.exceptionOrNull()?.let { error ->
        Toast.makeText(ctx, error.message ?: "Could not edit securely", Toast.LENGTH_SHORT).show()
    }
}
