// Replacement for the app's chat backend (https://chat.example), used by the tests and the start
// command: groups (create, info, edit, members and their roles, leave, invite links and joining by
// one). A group is a conversation of type GROUP; its messages go through Messages.kt.
package com.norneren.chat.stubs

import java.time.Instant
import org.json.JSONObject

class Group(var title: String, val createdBy: String, val createdAt: Instant) {
    var description = ""
    var avatar: String? = null
    /** Made on first request, replaced on reset; old links stop working. */
    var inviteToken: String? = null
}

val groupRoutes = mapOf(
    "POST /api/conversations/group/create" to auth(::createGroup),
    "GET /api/conversations/group/info" to auth(::groupInfo),
    "POST /api/conversations/group/update" to auth(::updateGroup),
    "POST /api/conversations/group/add-member" to auth(::addMember),
    "POST /api/conversations/group/remove-member" to auth(::removeMember),
    "POST /api/conversations/group/set-role" to auth(::setRole),
    "POST /api/conversations/group/leave" to auth(::leaveGroup),
    "GET /api/conversations/group/invite" to auth { c -> inviteJson(c, c.groupConv(), reset = false) },
    "POST /api/conversations/group/invite" to auth { c -> inviteJson(c, c.groupConv(adminOnly = true), reset = true) },
    "POST /api/conversations/group/join" to auth(::joinGroup),
)

/** The "group" object of a conversation row. */
fun groupSummary(conv: Conv, g: Group, mine: Member): JSONObject = JSONObject().put("title", g.title)
    .put("memberCount", conv.members.size).put("avatar", g.avatar).put("description", g.description).put("myRole", mine.role)

/** The caller's group named by conversationId; [adminOnly] refuses members who are not its admins. */
private fun Call.groupConv(adminOnly: Boolean = false): Conv {
    val conv = conv()
    if (conv.group == null) throw Fail(400, "Not a group")
    if (adminOnly && conv.members.getValue(me.id).role != "ADMIN") throw Fail(403, "Only group admins can do this")
    return conv
}

private fun Call.addable(conv: Conv, u: UserRec) {
    if (u.id in conv.members) throw Fail(409, "${u.fullName} is already in this group")
    if (Store.blockedEitherWay(me, u)) throw Fail(403, "You can't add ${u.fullName}")
}

private fun createGroup(c: Call): Any {
    val conv = Conv(Store.nextId(), "GROUP")
    conv.group = Group(c.need("title"), c.me.id, now())
    conv.members[c.me.id] = Member(c.me.id).apply { role = "ADMIN" }
    val ids = c.body.optJSONArray("memberIds")
    for (i in 0 until (ids?.length() ?: 0)) {
        val u = Store.user(ids!!.optString(i))
        if (u.id in conv.members) continue
        c.addable(conv, u)
        conv.members[u.id] = Member(u.id)
    }
    Store.conversations[conv.id] = conv
    return JSONObject().put("conversationId", conv.id)
}

private fun groupInfo(c: Call): Any {
    val conv = c.groupConv()
    val g = conv.group!!
    val members = conv.members.values.map { userJson(Store.user(it.userId)).put("role", it.role).put("joinedAt", it.joinedAt.toString()) }
    return JSONObject().put("id", conv.id).put("title", g.title).put("description", g.description).put("avatar", g.avatar)
        .put("createdBy", g.createdBy).put("createdAt", g.createdAt.toString())
        .put("myRole", conv.members.getValue(c.me.id).role).put("members", jsonList(members))
}

private fun updateGroup(c: Call): Any {
    val g = c.groupConv(adminOnly = true).group!!
    if (c.body.has("title")) g.title = c.need("title")
    if (c.body.has("description")) g.description = c.str("description")
    if (c.body.has("avatar")) g.avatar = c.str("avatar").ifBlank { null }
    return JSONObject()
}

private fun addMember(c: Call): Any {
    val conv = c.groupConv(adminOnly = true)
    val u = Store.user(c.need("userId"))
    c.addable(conv, u)
    conv.members[u.id] = Member(u.id)
    Store.notify(u.id, conv.group!!.title, "${c.me.fullName} added you to the group")
    return JSONObject()
}

/** A member of the group other than the caller (who leaves instead). */
private fun Call.otherMember(conv: Conv): Member {
    val id = need("userId")
    if (id == me.id) throw Fail(400, "Use leave to leave the group")
    return conv.members[id] ?: throw Fail(404, "Not a member of this group")
}

private fun removeMember(c: Call): Any {
    val conv = c.groupConv(adminOnly = true)
    conv.members.remove(c.otherMember(conv).userId)
    return JSONObject()
}

private fun setRole(c: Call): Any {
    val conv = c.groupConv(adminOnly = true)
    val role = c.need("role").uppercase()
    if (role != "ADMIN" && role != "MEMBER") throw Fail(400, "role must be ADMIN or MEMBER")
    c.otherMember(conv).role = role
    return JSONObject()
}

/** The last admin to leave hands the group to the longest-standing member; the last member ends it. */
private fun leaveGroup(c: Call): Any {
    val conv = c.groupConv()
    conv.members.remove(c.me.id)
    if (conv.members.isEmpty()) {
        Store.conversations.remove(conv.id)
        conv.messages.forEach { Store.messages.remove(it.id) }
    } else if (conv.members.values.none { it.role == "ADMIN" }) {
        conv.members.values.first().role = "ADMIN"
    }
    return JSONObject()
}

private fun inviteJson(c: Call, conv: Conv, reset: Boolean): JSONObject {
    val g = conv.group!!
    if (reset || g.inviteToken == null) g.inviteToken = Store.secret(12)
    return JSONObject().put("token", g.inviteToken).put("url", "${c.base}/join-group/${g.inviteToken}")
}

private fun joinGroup(c: Call): Any {
    val token = c.need("token")
    val conv = Store.conversations.values.firstOrNull { it.group?.inviteToken == token }
        ?: throw Fail(404, "This invite link is invalid or was reset")
    conv.members.getOrPut(c.me.id) { Member(c.me.id) }
    return JSONObject().put("conversationId", conv.id)
}
