// Replacement for the app's chat backend (https://chat.example), used by the tests and the start
// command: the platform admin console (stats, analytics, users and one user's detail, actions on a
// user, reading a chat, reports, audit log, broadcast, groups, stories, call log, CSV export,
// referral tree, config). Every route needs the ADMIN role; what admins do goes to the audit log.
package com.norneren.chat.stubs

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import org.json.JSONArray
import org.json.JSONObject

class AuditEntry(val id: String, val adminId: String, val action: String, val targetId: String?,
                 val reason: String, val details: String, val createdAt: Instant)

private fun admin(handle: (Call) -> Any) = auth { c ->
    if (c.me.role != "ADMIN") throw Fail(403, "Admins only")
    handle(c)
}

val adminRoutes = mapOf(
    "GET /api/admin/stats" to admin(::stats),
    "GET /api/admin/analytics" to admin(::analytics),
    "GET /api/admin/users" to admin(::users),
    "GET /api/admin/user-detail" to admin(::userDetail),
    "POST /api/admin/action" to admin(::action),
    "GET /api/admin/view-messages" to admin(::viewMessages),
    "POST /api/admin/decrypt" to admin(::decrypt),
    "GET /api/admin/reports" to admin(::reports),
    "POST /api/admin/reports" to admin(::setReport),
    "GET /api/admin/audit" to admin(::auditLog),
    "POST /api/admin/broadcast" to admin(::broadcast),
    "GET /api/admin/groups" to admin(::groups),
    "DELETE /api/admin/groups" to admin(::deleteGroup),
    "GET /api/admin/stories" to admin(::stories),
    "DELETE /api/admin/stories" to admin(::deleteStory),
    "GET /api/admin/calls" to admin(::calls),
    "GET /api/admin/export" to admin(::export),
    "GET /api/admin/referrals" to admin(::referrals),
    "GET /api/admin/config" to admin { JSONObject().put("config", JSONObject(Store.config)) },
    "POST /api/admin/config" to admin(::setConfig),
)

private fun Call.audit(action: String, target: UserRec?, details: String, reason: String = str("reason")) {
    Store.audit.add(AuditEntry(Store.nextId(), me.id, action, target?.id, reason, details, now()))
}

private fun Call.page(rows: List<JSONObject>, total: String): JSONObject {
    val size = query("pageSize").toIntOrNull()?.coerceIn(1, 500) ?: 50
    val page = query("page").toIntOrNull()?.coerceAtLeast(1) ?: 1
    return JSONObject().put(total, jsonList(rows.drop((page - 1) * size).take(size))).put("total", rows.size)
}

private fun person(id: String?) = id?.let { Store.users[it] }?.let { JSONObject().put("id", it.id).put("fullName", it.fullName) }

private fun adminUser(u: UserRec) = userJson(u).put("status", u.status).put("createdAt", u.createdAt.toString())

private fun auditJson(a: AuditEntry) = JSONObject().put("id", a.id).put("action", a.action).put("admin", person(a.adminId))
    .put("target", person(a.targetId)).put("reason", a.reason).put("details", a.details).put("createdAt", a.createdAt.toString())

private fun reportJson(r: Report) = JSONObject().put("id", r.id).put("reason", r.reason).put("status", r.status)
    .put("details", r.details).put("messageId", r.messageId).put("createdAt", r.createdAt.toString())
    .put("reporter", userJson(Store.user(r.reporterId))).put("reported", userJson(Store.user(r.userId)))

private fun groupConvs() = Store.conversations.values.filter { it.group != null }

private fun stats(c: Call): Any {
    val recent = now().minusSeconds(60)
    return JSONObject().put("totalUsers", Store.users.size)
        .put("onlineUsers", Store.sessions.values.filter { it.lastUsed.isAfter(recent) }.map { it.userId }.distinct().size)
        .put("suspendedUsers", Store.users.values.count { it.status == "SUSPENDED" })
        .put("directChats", Store.conversations.values.count { it.group == null && !it.saved })
        .put("groups", groupConvs().size).put("messages", Store.messages.size).put("stories", liveStories().size)
        .put("calls", Store.calls.size).put("openReports", Store.reports.count { it.status == "OPEN" })
}

/** Messages by hour of day (UTC), registrations and messages per day for 14 days, types, calls, storage. */
private fun analytics(c: Call): Any {
    val today = LocalDate.now(ZoneOffset.UTC)
    val days = (13L downTo 0L).map { today.minusDays(it) }
    fun perDay(times: List<Instant>) = jsonList(days.map { d ->
        JSONObject().put("date", d.toString()).put("count", times.count { it.atZone(ZoneOffset.UTC).toLocalDate() == d })
    })
    val msgs = Store.messages.values
    val week = now().minusSeconds(7 * 86400L)
    val storage = JSONObject()
    Store.files.values.groupBy { it.mime.substringBefore('/') }.forEach { (kind, files) -> storage.put(kind, files.sumOf { it.bytes.size.toLong() }) }
    return JSONObject()
        .put("hours", jsonList((0..23).map { h -> JSONObject().put("hour", h).put("count", msgs.count { it.createdAt.atZone(ZoneOffset.UTC).hour == h }) }))
        .put("registrations", perDay(Store.users.values.map { it.createdAt }))
        .put("messages", perDay(msgs.map { it.createdAt }))
        .put("types", jsonList(msgs.groupingBy { it.type }.eachCount().map { (t, n) -> JSONObject().put("type", t).put("count", n) }))
        .put("calls", JSONObject().put("totalCalls", Store.calls.size).put("last7Days", Store.calls.values.count { it.createdAt.isAfter(week) })
            .put("totalDuration", Store.calls.values.sumOf { it.seconds() }))
        .put("totalStorage", Store.files.values.sumOf { it.bytes.size.toLong() }).put("storage", storage)
}

private fun users(c: Call): Any {
    val q = c.query("search")
    val found = Store.users.values.filter { u ->
        (q.isEmpty() || listOf(u.fullName, u.username, u.publicId).any { it.contains(q, ignoreCase = true) }) &&
            c.query("status").let { it.isEmpty() || it == u.status } && c.query("role").let { it.isEmpty() || it == u.role }
    }
    return c.page(found.map(::adminUser), "users")
}

private fun userDetail(c: Call): Any {
    val u = Store.user(c.needQuery("userId"))
    val convs = Store.conversations.values.filter { u.id in it.members }
    val chats = convs.map { conv ->
        JSONObject().put("id", conv.id).put("type", conv.type)
            .put("title", if (conv.saved) "Saved Messages" else conv.group?.title)
            .put("otherUser", if (conv.group == null) userJson(conv.other(u)) else null)
            .put("lastMessage", conv.messages.lastOrNull()?.let(::messageJson)).put("messageCount", conv.messages.size)
    }
    val sessions = Store.sessions.values.filter { it.userId == u.id }.map {
        JSONObject().put("id", it.id).put("userAgent", it.userAgent).put("ipAddress", it.ipAddress).put("lastActive", it.lastUsed.toString())
    }
    val referrals = Store.referrals.values.filter { it.ownerId == u.id }.map {
        JSONObject().put("id", it.id).put("code", it.code).put("usedByUser", it.usedBy?.let { id -> userJson(Store.user(id)) })
    }
    val against = Store.reports.filter { it.userId == u.id }
    val stats = JSONObject().put("messagesSent", Store.messages.values.count { it.senderId == u.id })
        .put("chats", convs.size).put("friends", u.friends.size).put("stories", liveStories().count { it.userId == u.id })
        .put("callsMade", Store.calls.values.count { it.callerId == u.id }).put("reports", against.size)
    return JSONObject().put("user", adminUser(u)).put("settings", u.settings).put("stats", stats)
        .put("friends", jsonList(u.friends.map { userJson(Store.user(it)) })).put("conversations", jsonList(chats))
        .put("devices", jsonList(u.keys.keys.map { u.devices.getValue(it) })).put("sessions", jsonList(sessions))
        .put("activity", jsonList(Store.audit.filter { it.targetId == u.id }.reversed().map(::auditJson)))
        .put("referrals", jsonList(referrals)).put("reports", jsonList(against.map(::reportJson)))
        .put("referredBy", person(u.invitedBy))
}

/** SUSPEND_USER (signs the user out everywhere), REVOKE_DEVICE (its E2EE key), REVOKE_SESSION. */
private fun action(c: Call): Any {
    val u = Store.user(c.need("targetUserId"))
    val action = c.need("action")
    val details = when (action) {
        "SUSPEND_USER" -> {
            if (u.role == "ADMIN") throw Fail(403, "Admins can't be suspended")
            u.status = "SUSPENDED"
            Store.sessions.values.removeIf { it.userId == u.id }
            ""
        }
        "REVOKE_DEVICE" -> c.need("deviceId").also { u.keys.remove(it) ?: throw Fail(404, "Device not found"); u.devices.remove(it) }
        "REVOKE_SESSION" -> c.need("sessionId").also { id ->
            if (!Store.sessions.values.removeIf { it.id == id && it.userId == u.id }) throw Fail(404, "Session not found")
        }
        else -> throw Fail(400, "Unknown action")
    }
    c.audit(action, u, details)
    return JSONObject()
}

private fun viewMessages(c: Call): Any {
    val conv = Store.conversations[c.needQuery("conversationId")] ?: throw Fail(404, "Conversation not found")
    val members = conv.members.values.map { m -> JSONObject().put("id", m.userId).put("fullName", Store.user(m.userId).fullName).put("role", m.role) }
    c.audit("VIEW_MESSAGES", null, "conversation ${conv.id}")
    return JSONObject().put("members", jsonList(members))
        .put("messages", jsonList(conv.messages.takeLast(c.query("limit").toIntOrNull() ?: 200).map(::messageJson)))
}

/** Plain messages read as they are; the server holds no E2EE key, so sealed ones stay sealed. */
private fun decrypt(c: Call): Any {
    val m = Store.messages[c.need("messageId")] ?: throw Fail(404, "Message not found")
    c.audit("DECRYPT_MESSAGE", Store.users[m.senderId], "message ${m.id}")
    val sealed = runCatching { JSONObject(m.content) }.getOrNull()?.let { it.has("iv") && (it.has("ciphertext") || it.has("keys")) } == true
    return if (sealed) JSONObject().put("error", "End-to-end encrypted: the server has no key for this message")
    else JSONObject().put("plaintext", m.content)
}

private fun reports(c: Call): Any {
    val status = c.query("status")
    return c.page(Store.reports.filter { status.isEmpty() || it.status == status }.reversed().map(::reportJson), "reports")
}

private fun setReport(c: Call): Any {
    val r = Store.reports.firstOrNull { it.id == c.need("reportId") } ?: throw Fail(404, "Report not found")
    val status = c.need("status")
    if (status != "RESOLVED" && status != "DISMISSED") throw Fail(400, "status must be RESOLVED or DISMISSED")
    r.status = status
    c.audit("REPORT_$status", Store.users[r.userId], "report ${r.id}: ${r.reason}")
    return JSONObject()
}

private fun auditLog(c: Call): Any {
    val action = c.query("action")
    return c.page(Store.audit.filter { action.isEmpty() || it.action == action }.reversed().map(::auditJson), "logs")
}

/** A notification to every user not suspended, or with scope "active" to those signed in somewhere. */
private fun broadcast(c: Call): Any {
    val title = c.need("title")
    val message = c.need("message")
    val active = c.str("scope") == "active"
    val to = Store.users.values.filter { u -> u.status != "SUSPENDED" && (!active || Store.sessions.values.any { it.userId == u.id }) }
    to.forEach { Store.notify(it.id, title, message) }
    c.audit("BROADCAST", null, message, reason = title)
    return JSONObject().put("sent", to.size)
}

private fun groups(c: Call) = JSONObject().put("groups", jsonList(groupConvs().map { conv ->
    val g = conv.group!!
    JSONObject().put("id", conv.id).put("title", g.title).put("description", g.description).put("avatar", g.avatar)
        .put("memberCount", conv.members.size).put("messageCount", conv.messages.size)
        .put("createdBy", person(g.createdBy)).put("createdAt", g.createdAt.toString())
}))

private fun deleteGroup(c: Call): Any {
    val conv = Store.conversations[c.needQuery("id")]?.takeIf { it.group != null } ?: throw Fail(404, "Group not found")
    Store.conversations.remove(conv.id)
    conv.messages.forEach { Store.messages.remove(it.id) }
    c.audit("DELETE_GROUP", null, conv.group!!.title)
    return JSONObject()
}

private fun stories(c: Call) = JSONObject().put("stories", jsonList(liveStories().reversed().map { s ->
    JSONObject().put("id", s.id).put("type", s.type).put("content", s.content).put("mediaUrl", s.mediaUrl)
        .put("views", s.views.size).put("likes", s.likes.size).put("createdAt", s.createdAt.toString()).put("user", userJson(Store.user(s.userId)))
}))

private fun deleteStory(c: Call): Any {
    val s = Store.stories.remove(c.needQuery("id")) ?: throw Fail(404, "Story not found")
    c.audit("DELETE_STORY", Store.users[s.userId], s.content.take(80))
    return JSONObject()
}

private fun calls(c: Call) = JSONObject().put("calls", jsonList(Store.calls.values.reversed().map {
    JSONObject().put("id", it.id).put("type", it.type).put("status", it.status).put("createdAt", it.createdAt.toString())
        .put("duration", it.seconds()).put("caller", person(it.callerId)).put("receiver", person(it.participantIds.firstOrNull()))
}))

private fun csvCell(v: Any?): String {
    val s = v?.toString().orEmpty()
    return if (s.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) "\"" + s.replace("\"", "\"\"") + "\"" else s
}

private fun export(c: Call): Any {
    val type = c.needQuery("type")
    val rows: List<List<Any?>> = when (type) {
        "users" -> listOf(listOf("id", "publicId", "username", "fullName", "role", "status", "createdAt")) +
            Store.users.values.map { listOf(it.id, it.publicId, it.username, it.fullName, it.role, it.status, it.createdAt) }
        "reports" -> listOf(listOf("id", "reporterId", "userId", "reason", "details", "status", "createdAt")) +
            Store.reports.map { listOf(it.id, it.reporterId, it.userId, it.reason, it.details, it.status, it.createdAt) }
        "audit" -> listOf(listOf("id", "adminId", "action", "targetId", "reason", "details", "createdAt")) +
            Store.audit.map { listOf(it.id, it.adminId, it.action, it.targetId, it.reason, it.details, it.createdAt) }
        "calls" -> listOf(listOf("id", "callerId", "participantIds", "type", "status", "durationSeconds", "createdAt")) +
            Store.calls.values.map { listOf(it.id, it.callerId, it.participantIds.joinToString(" "), it.type, it.status, it.seconds(), it.createdAt) }
        "groups" -> listOf(listOf("id", "title", "createdBy", "memberCount", "messageCount", "createdAt")) +
            groupConvs().map { listOf(it.id, it.group!!.title, it.group!!.createdBy, it.members.size, it.messages.size, it.group!!.createdAt) }
        else -> throw Fail(400, "Unknown export type")
    }
    c.audit("EXPORT", null, type)
    return rows.joinToString("") { row -> row.joinToString(",", postfix = "\n", transform = ::csvCell) }
}

/** Codes grouped by the user who made them. */
private fun referrals(c: Call): Any {
    val all = Store.referrals.values
    val tree = all.groupBy { it.ownerId }.map { (owner, codes) ->
        JSONObject().put("referrer", person(owner)).put("referrals", jsonList(codes.map {
            JSONObject().put("id", it.id).put("code", it.code).put("usedBy", it.usedBy?.let { id -> userJson(Store.user(id)) })
        }))
    }
    return JSONObject().put("tree", jsonList(tree)).put("totalReferrals", all.size)
        .put("usedReferrals", all.count { it.usedBy != null }).put("totalReferrers", tree.size)
}

/** Any key is kept; stickerPacks, iceServers (JSON arrays) and release (JSON object) also take effect. */
private fun setConfig(c: Call): Any {
    val key = c.need("key")
    val value = c.str("value")
    fun replace(list: MutableList<JSONObject>) {
        val arr = if (value.isEmpty()) JSONArray() else JSONArray(value)
        list.clear()
        (0 until arr.length()).forEach { list.add(arr.getJSONObject(it)) }
    }
    when (key) {
        "stickerPacks" -> replace(Store.stickerPacks)
        "iceServers" -> replace(Store.iceServers)
        "release" -> Store.release = if (value.isEmpty()) null else JSONObject(value)
    }
    Store.config[key] = value
    c.audit("CONFIG", null, key)
    return JSONObject()
}
