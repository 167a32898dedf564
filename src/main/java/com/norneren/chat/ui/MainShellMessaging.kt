package com.norneren.chat.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import com.norneren.chat.Session
import com.norneren.chat.data.ChatMessage
import com.norneren.chat.data.Conversation
import com.norneren.chat.data.E2ee
import com.norneren.chat.data.QueuedMessage
import com.norneren.chat.ui.components.timeHm
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// The shell's messaging helpers: sealing, what follows a send, the offline outbox.

/** Each conversation's last member keys, so a message written offline can still be sealed. */
private val memberKeyCache = ConcurrentHashMap<String, Pair<List<E2ee.MemberKey>, Boolean>>()

/**
 * The text as the server gets it: sealed for every member when every member has keys, else plain.
 * Blocking (call off the main thread); throws when the keys cannot be had or sealing fails.
 */
fun mainShellSealText(session: Session, ctx: Context, convId: String, text: String): String {
    val (members, complete) = try {
        session.api.conversationMemberKeys(convId).also { memberKeyCache[convId] = it }
    } catch (e: IOException) {
        memberKeyCache[convId] ?: throw e
    }
    if (!complete || members.isEmpty()) return text
    return E2ee.encryptText(ctx, text, members) ?: error("Secure message encryption failed")
}

/** After a send: tell the hub, move the chat to the top with the new preview, drop the draft. */
fun mainShellPushSent(
    state: ShellState, host: Session, scope: CoroutineScope, isPlayer: Boolean,
    officialBookieConv: Conversation?, sent: ChatMessage,
) {
    val conv = state.conversations.firstOrNull { it.id == sent.conversationId } ?: state.open?.takeIf { it.id == sent.conversationId }
    scope.launch(Dispatchers.IO) {
        host.emitMessageSent(
            sent.conversationId, conv?.otherUser?.id.takeIf { conv?.type != "GROUP" },
            JSONObject().put("id", sent.id).put("conversationId", sent.conversationId).put("senderId", sent.senderId)
                .put("type", sent.type).put("createdAt", sent.createdAt),
        )
    }
    val updated = conv?.copy(lastMessage = quotePreview(sent), lastMessageType = sent.type, lastMessageAt = sent.createdAt, lastMessageMine = true)
    if (updated != null) {
        val rest = state.conversations.filter { it.id != updated.id }
        // A player's official bookie chat stays first.
        val bookie = rest.firstOrNull { isPlayer && it.id == officialBookieConv?.id }
        state.conversations = listOfNotNull(bookie, updated.takeIf { it.id != bookie?.id }) + rest.filter { it !== bookie }
    }
    state.drafts = state.drafts - sent.conversationId
}

/**
 * Sends [text] in the open chat: the message shows at once (id "local-…"); offline it waits in the
 * session's outbox, sealed with the members' last keys; a failed send stays, flagged for retry.
 */
fun sendTextMessage(
    st: ShellState, session: Session, ctx: Context, scope: CoroutineScope, conv: Conversation,
    text: String, replyToId: String?, silent: Boolean, isPlayer: Boolean, officialBookieConv: Conversation?,
) {
    val localId = "local-" + UUID.randomUUID()
    val local = ChatMessage(localId, conv.id, st.user.id, st.user.fullName, "TEXT", text, java.time.Instant.now().toString(), true, replyToId = replyToId, silent = silent)
    st.messages = st.messages + local
    scope.launch {
        // A player's text to the bookie goes through the bookie's bridge; the synced history brings it back.
        if (isPlayer && conv.id == officialBookieConv?.id) {
            withContext(Dispatchers.IO) { sendDirectMessageRequest(text, session.user?.id?.toIntOrNull() ?: 0, session.token.orEmpty()) }
                .onSuccess { sent -> st.messages = st.messages.map { if (it.id == localId) sent else it } }
                .onFailure { st.messages = st.messages.map { if (it.id == localId) it.copy(failed = true) else it } }
            return@launch
        }
        if (!session.connected) {
            val queued = withContext(Dispatchers.IO) {
                runCatching { mainShellSealText(session, ctx, conv.id, text) }.map { sealed ->
                    session.offlineQueue.enqueue(QueuedMessage(conversationId = conv.id, myId = st.user.id, content = sealed, replyToId = replyToId, silent = silent))
                }
            }
            if (queued.isFailure) st.messages = st.messages.map { if (it.id == localId) it.copy(failed = true) else it }
            return@launch
        }
        if (!silent) return@launch sendChatMessage(st, local, session, conv, ctx, localId, scope, isPlayer, officialBookieConv)
        runCatching { withContext(Dispatchers.IO) { sendThreadMessage(session, conv.id, text, st, replyToId, true, null, ctx, ::mainShellSealText) } }
            .onSuccess { sent ->
                st.messages = st.messages.map { if (it.id == localId) sent.copy(content = text, mine = true) else it }
                mainShellPushSent(st, session, scope, isPlayer, officialBookieConv, sent)
            }
            .onFailure { st.messages = st.messages.map { if (it.id == localId) it.copy(failed = true) else it } }
    }
}

/** The schedule sheet's send (ScheduleSendHandler): text, the message it replies to, silent, and when to deliver (ISO). */
internal fun handleScheduleSend(
    conversation: Conversation, state: ShellState, session: Session, scope: CoroutineScope, flag: Boolean,
    prefs: SharedPreferences, titleState: MutableState<String?>, context: Context, progress: MutableDoubleState,
    draftState: MutableState<ChatMessage?>, errorState: MutableState<ChatMessage?>, otherFlag: Boolean,
    otherConversation: Conversation, first: String, second: String?, option: Boolean, third: String,
) {
    scope.launch(Dispatchers.Main) {
        runCatching { withContext(Dispatchers.IO) { sendThreadMessage(session, conversation.id, first, state, second, option, third, context, ::mainShellSealText) } }
            .onSuccess { InfoToast(context, "Scheduled for ${timeHm(it.createdAt)}") }
            .onFailure { InfoToast(context, it.message ?: "Could not schedule") }
    }
}

/** Sends what the outbox holds, then shows the open chat as the server has it. */
suspend fun flushOutbox(st: ShellState, session: Session) {
    if (session.offlineQueue.pending().isEmpty()) return
    val allSent = withContext(Dispatchers.IO) { session.offlineQueue.flush(session.api); session.offlineQueue.pending().isEmpty() }
    val conv = st.open ?: return
    val fresh = withContext(Dispatchers.IO) { reloadOpenThreadMessages(st, session, conv) }
    st.putThread(conv.id, if (allSent) fresh.filterNot { it.id.startsWith("local-") && !it.failed } else fresh)
}
