package com.norneren.chat.ui

import android.content.Context
import android.widget.Toast

import com.norneren.chat.Session
import com.norneren.chat.data.ChatMessage
import com.norneren.chat.data.Conversation

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun forwardMessage(
    m: ChatMessage,
    session: Session,
    target: Conversation,
    ctx: Context,
    st: ShellState,
) {
    // forwardSecurely runs on the IO dispatcher; the toasts run after it returns, back on the
    // caller's context.
    val result = withContext(Dispatchers.IO) {
        forwardSecurely(m, session, target, ctx, st)
    }
    if (result.isSuccess) {
        Toast.makeText(ctx, "Forwarded to ${target.displayName}", Toast.LENGTH_SHORT).show()
    }
    // On failure, the error's own message is shown, with generic text when it has none.
    result.exceptionOrNull()?.let { error ->
        Toast.makeText(ctx, error.message ?: "Could not forward securely", Toast.LENGTH_SHORT).show()
    }
}
