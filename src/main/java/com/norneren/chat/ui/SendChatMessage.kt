/*
 * Uploads one chat message that is already shown as a local placeholder, then either replaces that
 * placeholder or flags it. The text is sealed with mainShellSealText and sent on the IO
 * dispatcher. On success, the placeholder with localId becomes the server's message and
 * mainShellPushSent is called. If anything throws, the placeholder is marked failed instead.
 */
package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.ChatMessage
import com.norneren.chat.data.Conversation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendChatMessage(
    state: ShellState, message: ChatMessage, s: Session,
    convNow: Conversation, ctx: android.content.Context, localId: String,
    scope: CoroutineScope, isPlayer: Boolean, officialBookieConv: Conversation?,
) {
    runCatching {
        val sent = withContext(Dispatchers.IO) {
            s.api.sendText(convNow.id, mainShellSealText(s, ctx, convNow.id, message.content), state.user.id, message.replyToId)
        }
        // Swap the local placeholder for the sent message, keeping the plain text locally
        state.messages = state.messages.map { m ->
            if (m.id == localId) sent.copy(content = message.content, mine = true, replyToId = message.replyToId)
            else m
        }
        // The pushed copy carries the reply id taken from the draft message.
        mainShellPushSent(
            state = state, host = s, scope = scope, isPlayer = isPlayer,
            officialBookieConv = officialBookieConv, sent = sent.copy(replyToId = message.replyToId),
        )
    }.onFailure {
        // Sealing, sending and pushing failures all land here, and the placeholder stays in the
        // list flagged as failed.
        state.messages = state.messages.map { if (it.id == localId) it.copy(failed = true) else it }
    }
}
