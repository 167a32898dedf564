// Replacement for the app's chat backend (https://chat.example), used by the tests and the start
// command: messages (send, scheduled, view-once, disappearing, keep, reactions, stars, edit,
// delete, forward, delivery and read status) and the caller's backup and restore.
package com.norneren.chat.stubs

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

class Msg(val id: String, val conversationId: String, val senderId: String, val type: String, var content: String, val createdAt: Instant) {
    var replyToId: String? = null
    var mediaUrl: String? = null
    var fileName: String? = null
    var duration = 0
    var waveform: String? = null
    var viewOnce = false
    var viewOnceOpenedAt: Instant? = null
    var silent = false
    var keep = false
    var expiresAt: Instant? = null
    var editedAt: Instant? = null
    /** Emoji by user id. */
    val reactions = LinkedHashMap<String, String>()
    val starredBy = LinkedHashSet<String>()
    val delivered = LinkedHashMap<String, Instant>()
    val seen = LinkedHashMap<String, Instant>()
    /** Users who deleted it for themselves. */
    val hiddenFor = LinkedHashSet<String>()
}

val messageRoutes = mapOf(
    "POST /api/messages/send" to auth(::send),
    "POST /api/messages/view-once" to auth(::openViewOnce),
    "POST /api/messages/keep" to auth(::keep),
    "POST /api/messages/live-location" to auth(::liveLocation),
    "POST /api/messages/react" to auth(::react),
    "POST /api/messages/forward" to auth(::forward),
    "POST /api/messages/edit" to auth(::edit),
    "POST /api/messages/status" to auth(::status),
    "POST /api/messages/star" to auth(::star),
    "POST /api/messages/delete" to auth(::deleteMessage),
    "GET /api/messages/starred" to auth(::starred),
    "GET /api/messages/backup" to auth(::backup),
    "POST /api/messages/restore" to auth(::restore),
)

/** The message object the app parses (parseMessage). */
fun messageJson(m: Msg): JSONObject {
    val sender = Store.user(m.senderId)
    val keys = sender.keys.values.distinct()
    val statuses = (m.delivered.keys + m.seen.keys).map {
        JSONObject().put("userId", it).put("deliveredAt", m.delivered[it]?.toString()).put("seenAt", m.seen[it]?.toString())
    }
    return JSONObject()
        .put("id", m.id).put("conversationId", m.conversationId).put("senderId", m.senderId)
        .put("sender", JSONObject().put("id", sender.id).put("fullName", sender.fullName)
            .put("publicKey", keys.firstOrNull()).put("publicKeys", jsonList(keys)))
        .put("type", m.type).put("content", m.content).put("createdAt", m.createdAt.toString())
        .put("replyToId", m.replyToId).put("reactions", JSONObject(m.reactions))
        .put("editedAt", m.editedAt?.toString()).put("statuses", jsonList(statuses))
        .put("starredBy", jsonList(m.starredBy))
        .put("mediaUrl", m.mediaUrl).put("fileName", m.fileName).put("duration", m.duration).put("waveform", m.waveform)
        .put("viewOnce", m.viewOnce).put("viewOnceOpenedAt", m.viewOnceOpenedAt?.toString())
        .put("silent", m.silent).put("keep", m.keep).put("expiresAt", m.expiresAt?.toString())
}

/** A message the caller can see, else 404. */
private fun Call.msg(): Msg {
    val m = Store.messages[need("messageId")]
    if (m == null || m !in conv(m.conversationId).visibleTo(me)) throw Fail(404, "Message not found")
    return m
}

private fun checkCanSend(conv: Conv, me: UserRec) {
    if (!conv.saved && conv.type == "DIRECT" && Store.blockedEitherWay(me, conv.other(me))) {
        throw Fail(403, "You can't message this user")
    }
}

/** Stores a message from [me] at [at] and brings the chat back for members who deleted it. */
private fun post(conv: Conv, me: UserRec, type: String, content: String, at: Instant = now()): Msg {
    val m = Msg(Store.nextId(), conv.id, me.id, type, content, at)
    if (conv.disappearingSeconds > 0) m.expiresAt = at.plusSeconds(conv.disappearingSeconds.toLong())
    conv.messages.add(m)
    Store.messages[m.id] = m
    conv.members.values.forEach { it.hidden = false }
    return m
}

private fun send(c: Call): Any {
    val conv = c.conv()
    checkCanSend(conv, c.me)
    val content = c.str("content")
    if (content.isEmpty() && c.str("mediaUrl").isEmpty()) throw Fail(400, "Message is empty")
    val scheduled = c.str("scheduledAt").takeIf { it.isNotEmpty() }?.let {
        runCatching { Instant.parse(it) }.getOrNull() ?: it.toLongOrNull()?.let(Instant::ofEpochMilli)
            ?: throw Fail(400, "Invalid scheduledAt")
    }?.takeIf { it.isAfter(now()) }
    val m = post(conv, c.me, c.str("type").ifBlank { "TEXT" }, content, scheduled ?: now())
    m.replyToId = c.str("replyToId").takeIf { id -> conv.messages.any { it.id == id } }
    m.mediaUrl = c.str("mediaUrl").ifBlank { null }
    m.fileName = c.str("fileName").ifBlank { null }
    m.duration = c.body.optInt("duration")
    m.waveform = c.str("waveform").ifBlank { null }
    m.viewOnce = c.flag("viewOnce")
    m.silent = c.flag("silent")
    if (scheduled != null) return JSONObject().put("scheduled", true).put("id", m.id).put("sendAt", scheduled.toString())
    return messageJson(m).also { Realtime.pushToOthers(conv, c.me.id, "message", it) }
}

/** A view-once message opens once for its recipient. */
private fun openViewOnce(c: Call): Any {
    val m = c.msg()
    if (!m.viewOnce) throw Fail(400, "Not a view-once message")
    if (m.senderId != c.me.id) {
        if (m.viewOnceOpenedAt != null) throw Fail(410, "This message was already opened")
        m.viewOnceOpenedAt = now()
    }
    return messageJson(m)
}

private fun keep(c: Call): Any {
    val m = c.msg()
    m.keep = c.body.optBoolean("keep", true)
    return JSONObject().put("keep", m.keep)
}

/** The caller's latest shared position in that chat. */
private fun liveLocation(c: Call): Any {
    if (!c.body.has("lat") || !c.body.has("lng")) throw Fail(400, "lat and lng are required")
    c.member().liveLocation = JSONObject().put("lat", c.body.getDouble("lat")).put("lng", c.body.getDouble("lng"))
        .put("until", c.body.opt("until")).put("at", now().toString())
    return JSONObject()
}

/** One reaction per user; the same emoji again takes it back. */
private fun react(c: Call): Any {
    val m = c.msg()
    val emoji = c.str("emoji")
    if (emoji.isEmpty() || m.reactions[c.me.id] == emoji) m.reactions.remove(c.me.id) else m.reactions[c.me.id] = emoji
    Realtime.pushToOthers(c.conv(m.conversationId), c.me.id, "reaction", JSONObject().put("messageId", m.id)
        .put("conversationId", m.conversationId).put("userId", c.me.id).put("emoji", m.reactions[c.me.id])
        .put("reactions", JSONObject(m.reactions)))
    return JSONObject().put("reactions", JSONObject(m.reactions))
}

private fun forward(c: Call): Any {
    val m = c.msg()
    val to = c.conv(c.need("toConversationId"))
    checkCanSend(to, c.me)
    val copy = post(to, c.me, m.type, m.content)
    copy.mediaUrl = m.mediaUrl; copy.fileName = m.fileName; copy.duration = m.duration; copy.waveform = m.waveform
    return messageJson(copy).also { Realtime.pushToOthers(to, c.me.id, "message", it) }
}

private fun edit(c: Call): Any {
    val m = c.msg()
    if (m.senderId != c.me.id) throw Fail(403, "You can only edit your own messages")
    m.content = c.need("content")
    m.editedAt = now()
    return messageJson(m)
}

private fun status(c: Call): Any {
    val m = c.msg()
    if (m.senderId == c.me.id) return JSONObject()
    val t = now()
    when (c.str("status").lowercase()) {
        "delivered" -> m.delivered.putIfAbsent(c.me.id, t)
        "seen", "read" -> { m.delivered.putIfAbsent(c.me.id, t); m.seen.putIfAbsent(c.me.id, t) }
        else -> throw Fail(400, "status must be delivered or seen")
    }
    return JSONObject()
}

/** Toggles the caller's star. */
private fun star(c: Call): Any {
    val m = c.msg()
    if (!m.starredBy.remove(c.me.id)) m.starredBy.add(c.me.id)
    return JSONObject().put("starred", c.me.id in m.starredBy)
}

/** The sender deletes for everyone; anyone else deletes it for themselves. */
private fun deleteMessage(c: Call): Any {
    val m = c.msg()
    if (m.senderId == c.me.id) {
        Store.conversations.getValue(m.conversationId).messages.remove(m)
        Store.messages.remove(m.id)
    } else {
        m.hiddenFor.add(c.me.id)
    }
    return JSONObject()
}

private fun starred(c: Call): Any {
    val list = Store.conversations.values.filter { c.me.id in it.members }
        .flatMap { it.visibleTo(c.me) }.filter { c.me.id in it.starredBy }.sortedByDescending { it.createdAt }
    return JSONObject().put("messages", jsonList(list.map(::messageJson)))
}

/** Every chat of the caller with the messages the caller can see. */
private fun backup(c: Call): Any {
    val convs = Store.conversations.values.filter { c.me.id in it.members }.map { conv ->
        JSONObject().put("id", conv.id).put("messages", jsonList(conv.visibleTo(c.me).map(::messageJson)))
    }
    return JSONObject().put("version", 1).put("createdAt", now().toString()).put("conversations", jsonList(convs))
}

/**
 * Brings back, in chats the caller still has, what the backup holds: messages deleted since and
 * history the caller cleared. Backups of other users' chats are ignored.
 */
private fun restore(c: Call): Any {
    var restored = 0
    val convs = c.body.optJSONArray("conversations") ?: throw Fail(400, "Not a chat backup")
    for (i in 0 until convs.length()) {
        val b = convs.optJSONObject(i) ?: continue
        val conv = Store.conversations[b.optString("id")]?.takeIf { c.me.id in it.members } ?: continue
        conv.members.getValue(c.me.id).apply { clearedAt = null; hidden = false }
        val rows = b.optJSONArray("messages") ?: JSONArray()
        for (j in 0 until rows.length()) {
            val r = rows.optJSONObject(j) ?: continue
            val kept = Store.messages[r.optString("id")]
            if (kept != null) kept.hiddenFor.remove(c.me.id)
            if (kept != null || r.optString("senderId") !in conv.members) continue
            val at = runCatching { Instant.parse(r.optString("createdAt")) }.getOrNull() ?: continue
            val m = Msg(r.optString("id"), conv.id, r.optString("senderId"), r.optString("type", "TEXT"), r.optString("content"), at)
            m.replyToId = r.optString("replyToId").ifBlank { null }
            m.mediaUrl = r.optString("mediaUrl").ifBlank { null }
            m.fileName = r.optString("fileName").ifBlank { null }
            m.duration = r.optInt("duration")
            m.waveform = r.optString("waveform").ifBlank { null }
            conv.messages.add(m)
            Store.messages[m.id] = m
            restored++
        }
        conv.messages.sortBy { it.createdAt }
    }
    return JSONObject().put("restored", restored)
}
