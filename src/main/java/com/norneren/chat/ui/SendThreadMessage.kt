/*
 * Seals the text with the caller-supplied sealText, then sends only the sealed result through
 * session.api.sendText as the current user.
 */
package com.norneren.chat.ui

import android.content.Context

import com.norneren.chat.Session
import com.norneren.chat.data.ChatMessage

suspend fun sendThreadMessage(
    session: Session,
    convId: String,
    text: String,
    st: ShellState,
    replyId: String?,
    silent: Boolean,
    scheduledAt: String?,
    ctx: Context,
    sealText: (Session, Context, String, String) -> String,
): ChatMessage {
    val sealed = sealText(session, ctx, convId, text)
    return session.api.sendText(convId, sealed, st.user.id, replyId, silent = silent, scheduledAt = scheduledAt)
}
