// Replacement for the app's chat backend (https://chat.example), used by the tests and the start
// command: conversations (direct chats, groups and the Saved Messages chat), each member's flags and
// preferences, read state, media, export, and the members' E2EE keys. Group management is in Groups.kt.
package com.norneren.chat.stubs

import java.time.Instant
import org.json.JSONObject

/** One conversation; a group (type GROUP) has its [group]. */
class Conv(val id: String, val type: String, val saved: Boolean = false) {
    val members = LinkedHashMap<String, Member>()
    val messages = mutableListOf<Msg>()
    var disappearingSeconds = 0
    var group: Group? = null
}

/** One member's view of a conversation. */
class Member(val userId: String) {
    /** In groups: ADMIN or MEMBER. */
    var role = "MEMBER"
    val joinedAt: Instant = now()
    var pinned = false
    var muted = false
    var archived = false
    var markedUnread = false
    /** Deleted from the member's list until the next message; older messages stay cleared. */
    var hidden = false
    var clearedAt: Instant? = null
    var wallpaper: String? = null
    var notifSound: String? = null
    var chatLocked = false
    var liveLocation: JSONObject? = null
}

val conversationRoutes = mapOf(
    "GET /api/conversations/list" to auth(::listConversations),
    "GET /api/conversations/messages" to auth(::listMessages),
    "POST /api/conversations/create" to auth(::createDirect),
    "POST /api/conversations/saved" to auth(::savedMessages),
    "POST /api/conversations/prefs" to auth(::setPrefs),
    "POST /api/conversations/disappearing" to auth(::setDisappearing),
    "GET /api/conversations/media" to auth(::conversationMedia),
    "POST /api/conversations/read" to auth(::markRead),
    "POST /api/conversations/unread" to auth(::markUnread),
    "POST /api/conversations/mute" to auth { c -> c.member().muted = c.flag("muted"); JSONObject() },
    "POST /api/conversations/pin" to auth { c -> c.member().pinned = c.flag("pinned"); JSONObject() },
    "POST /api/conversations/archive" to auth { c -> c.member().archived = c.flag("archived"); JSONObject() },
    "POST /api/conversations/delete" to auth(::deleteConversation),
    "GET /api/conversations/export" to auth(::exportConversation),
    "GET /api/conversations/keys" to auth(::memberKeys),
)

/** The caller's conversation named by [id], else 404. */
fun Call.conv(id: String): Conv {
    val conv = Store.conversations[id]
    if (conv == null || me.id !in conv.members) throw Fail(404, "Conversation not found")
    return conv
}

fun Call.conv(): Conv = conv(str("conversationId").ifBlank { query("conversationId") }.ifBlank { throw Fail(400, "conversationId is required") })

fun Call.member(): Member = conv().members.getValue(me.id)

/** The other member of a direct chat (the caller in Saved Messages). */
fun Conv.other(me: UserRec): UserRec = Store.user(members.keys.firstOrNull { it != me.id } ?: me.id)

/** Messages [u] can see, oldest first. */
fun Conv.visibleTo(u: UserRec): List<Msg> {
    val cleared = members[u.id]?.clearedAt
    val t = now()
    return messages.filter { m ->
        u.id !in m.hiddenFor && (cleared == null || m.createdAt.isAfter(cleared)) && !m.createdAt.isAfter(t) &&
            (m.keep || m.expiresAt?.isAfter(t) ?: true)
    }
}

private fun conversationJson(conv: Conv, me: UserRec): JSONObject {
    val mine = conv.members.getValue(me.id)
    val visible = conv.visibleTo(me)
    val last = visible.lastOrNull()
    val unread = visible.count { it.senderId != me.id && me.id !in it.seen }
    return JSONObject()
        .put("id", conv.id).put("type", conv.type)
        .put("title", if (conv.saved) "Saved Messages" else conv.group?.title)
        .put("otherUser", if (conv.group == null) userJson(conv.other(me)) else null)
        .put("group", conv.group?.let { groupSummary(conv, it, mine) })
        .put("lastMessage", last?.let(::messageJson))
        .put("lastMessageMine", last?.senderId == me.id)
        .put("unreadCount", if (unread == 0 && mine.markedUnread) 1 else unread)
        .put("isPinned", mine.pinned).put("isMuted", mine.muted).put("isArchived", mine.archived)
        .put("disappearingSeconds", conv.disappearingSeconds)
        .put("wallpaper", mine.wallpaper).put("notifSound", mine.notifSound).put("chatLocked", mine.chatLocked)
}

/** Pinned first, then by latest activity; archived ones only when asked for. */
private fun listConversations(c: Call): Any {
    val all = c.query("includeArchived") == "true"
    val list = Store.conversations.values
        .filter { conv -> conv.members[c.me.id]?.let { !it.hidden && (all || !it.archived) } ?: false }
        .sortedWith(compareByDescending<Conv> { it.members.getValue(c.me.id).pinned }
            .thenByDescending { it.visibleTo(c.me).lastOrNull()?.createdAt ?: Instant.EPOCH })
    return JSONObject().put("conversations", jsonList(list.map { conversationJson(it, c.me) }))
}

/** The latest [limit] messages; fetching them counts as delivery to the caller. */
private fun listMessages(c: Call): Any {
    val limit = c.query("limit").toIntOrNull() ?: 200
    val list = c.conv().visibleTo(c.me).takeLast(limit)
    list.filter { it.senderId != c.me.id }.forEach { it.delivered.putIfAbsent(c.me.id, now()) }
    return JSONObject().put("messages", jsonList(list.map(::messageJson)))
}

private fun newConversation(members: List<String>, saved: Boolean = false): Conv {
    val conv = Conv(Store.nextId(), "DIRECT", saved)
    members.forEach { conv.members[it] = Member(it) }
    Store.conversations[conv.id] = conv
    return conv
}

private fun createDirect(c: Call): Any {
    val other = Store.user(c.need("userId"))
    if (other === c.me) return savedMessages(c)
    if (Store.blockedEitherWay(c.me, other)) throw Fail(403, "You can't message this user")
    val conv = Store.conversations.values.firstOrNull {
        it.type == "DIRECT" && it.members.keys == setOf(c.me.id, other.id)
    } ?: newConversation(listOf(c.me.id, other.id))
    return JSONObject().put("conversationId", conv.id)
}

private fun savedMessages(c: Call): Any {
    val conv = Store.conversations.values.firstOrNull { it.saved && c.me.id in it.members }
        ?: newConversation(listOf(c.me.id), saved = true)
    return JSONObject().put("conversationId", conv.id)
}

private fun setPrefs(c: Call): Any {
    val m = c.member()
    if (c.body.has("wallpaper")) m.wallpaper = c.str("wallpaper").ifBlank { null }
    if (c.body.has("notifSound")) m.notifSound = c.str("notifSound").ifBlank { null }
    if (c.body.has("chatLocked")) m.chatLocked = c.flag("chatLocked")
    return JSONObject().put("conversationId", c.conv().id)
        .put("wallpaper", m.wallpaper).put("notifSound", m.notifSound).put("chatLocked", m.chatLocked)
}

/** Applies to messages sent from now on. */
private fun setDisappearing(c: Call): Any {
    val seconds = c.body.optInt("seconds", -1)
    if (seconds < 0) throw Fail(400, "seconds must be 0 or more")
    c.conv().disappearingSeconds = seconds
    return JSONObject()
}

private val MEDIA_GROUPS = mapOf(
    "images" to setOf("IMAGE", "GIF"), "videos" to setOf("VIDEO", "VIDEO_NOTE"),
    "documents" to setOf("DOCUMENT"), "audio" to setOf("VOICE", "AUDIO"),
)

private fun conversationMedia(c: Call): Any {
    val withMedia = c.conv().visibleTo(c.me).filter { it.mediaUrl != null }.reversed()
    val out = JSONObject()
    MEDIA_GROUPS.forEach { (key, types) ->
        out.put(key, jsonList(withMedia.filter { it.type in types }.map {
            JSONObject().put("id", it.id).put("type", it.type).put("mediaUrl", it.mediaUrl)
                .put("fileName", it.fileName).put("createdAt", it.createdAt.toString())
        }))
    }
    return out
}

private fun markRead(c: Call): Any {
    val t = now()
    c.conv().visibleTo(c.me).filter { it.senderId != c.me.id }.forEach {
        it.delivered.putIfAbsent(c.me.id, t)
        it.seen.putIfAbsent(c.me.id, t)
    }
    c.member().markedUnread = false
    return JSONObject()
}

private fun markUnread(c: Call): Any {
    c.member().markedUnread = true
    return JSONObject()
}

/** Hides the chat and clears its history for the caller only; a new message brings it back. */
private fun deleteConversation(c: Call): Any {
    c.member().apply { hidden = true; clearedAt = now(); markedUnread = false }
    return JSONObject()
}

private fun exportConversation(c: Call): Any {
    if (c.query("format").ifBlank { "json" } != "json") throw Fail(400, "Only json export is supported")
    val conv = c.conv()
    return JSONObject().put("conversationId", conv.id).put("exportedAt", now().toString())
        .put("messages", jsonList(conv.visibleTo(c.me).map(::messageJson)))
}

private fun memberKeys(c: Call): Any {
    val members = c.conv().members.keys.map { id ->
        val keys = Store.user(id).keys.values.distinct()
        JSONObject().put("userId", id).put("publicKey", keys.firstOrNull()).put("publicKeys", jsonList(keys))
    }
    return JSONObject().put("members", jsonList(members))
}
