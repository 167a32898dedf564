package com.norneren.chat.data

import android.content.Context
import org.json.JSONArray

/**
 * Outbox for messages sent while offline, kept in the app's prefs so it survives a restart.
 * flush sends them in order once the connection is back; a message that fails stays queued.
 */
class OfflineMessageQueue(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("offline_queue", Context.MODE_PRIVATE)

    @Synchronized
    fun enqueue(message: QueuedMessage) = save(pending() + message)

    @Synchronized
    fun pending(): List<QueuedMessage> {
        val arr = JSONArray(prefs.getString("messages", null) ?: "[]")
        return (0 until arr.length()).map { QueuedMessage.fromJson(arr.getJSONObject(it)) }
    }

    /** Sends each queued message through api; returns the messages the server stored. */
    @Synchronized
    fun flush(api: Api): List<ChatMessage> {
        val sent = mutableListOf<ChatMessage>()
        val left = pending().filterNot { q ->
            runCatching {
                api.sendText(q.conversationId, q.content, q.myId, q.replyToId, q.type, q.viewOnce, q.silent, q.scheduledAt)
            }.onSuccess { sent.add(it) }.isSuccess
        }
        save(left)
        return sent
    }

    private fun save(list: List<QueuedMessage>) {
        prefs.edit().putString("messages", JSONArray().apply { list.forEach { put(it.toJson()) } }.toString()).apply()
    }
}
