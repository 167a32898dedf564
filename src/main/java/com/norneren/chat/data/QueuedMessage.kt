/*
 * Holds one outgoing message with its send options and round-trips it through org.json, so it can
 * be stored and rebuilt later. The defaults fill in a random clientMessageId and the current time
 * when the message is created.
 */
package com.norneren.chat.data

import java.util.UUID
import org.json.JSONObject

data class QueuedMessage(
    val clientMessageId: String = UUID.randomUUID().toString(),
    val conversationId: String,
    val myId: String,
    val type: String = "TEXT",
    val content: String,
    val replyToId: String? = null,
    val viewOnce: Boolean = false,
    val silent: Boolean = false,
    val scheduledAt: String? = null,
    val timestamp: Long = System.currentTimeMillis()
) {
    /**
     * replyToId and scheduledAt are written only when non-null, which matches the has() checks in
     * fromJson.
     */
    fun toJson() = JSONObject().apply {
        put("clientMessageId", clientMessageId)
        put("conversationId", conversationId)
        put("myId", myId)
        put("type", type)
        put("content", content)
        if (replyToId != null) put("replyToId", replyToId)
        put("viewOnce", viewOnce)
        put("silent", silent)
        if (scheduledAt != null) put("scheduledAt", scheduledAt)
        put("timestamp", timestamp)
    }

    companion object {
        /**
         * conversationId and content are required, and a missing one throws JSONException. A
         * missing clientMessageId or timestamp gets a fresh value, so a record without an id gets
         * a new id on each parse.
         */
        fun fromJson(json: JSONObject) = QueuedMessage(
            clientMessageId = json.optString("clientMessageId", UUID.randomUUID().toString()),
            conversationId = json.getString("conversationId"),
            myId = json.optString("myId", ""),
            type = json.optString("type", "TEXT"),
            content = json.getString("content"),
            replyToId = if (json.has("replyToId")) json.getString("replyToId") else null,
            viewOnce = json.optBoolean("viewOnce", false),
            silent = json.optBoolean("silent", false),
            scheduledAt = if (json.has("scheduledAt")) json.getString("scheduledAt") else null,
            timestamp = json.optLong("timestamp", System.currentTimeMillis())
        )
    }
}
