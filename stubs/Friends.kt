// Replacement for the app's chat backend (https://chat.example), used by the tests and the start
// command: friends, friend requests, blocks and reports of users.
package com.norneren.chat.stubs

import java.time.Instant
import org.json.JSONObject

class FriendRequest(val id: String, val fromId: String, val toId: String)

class Report(val id: String, val reporterId: String, val userId: String, val reason: String, val details: String,
             val messageId: String?, val createdAt: Instant) {
    var status = "OPEN"
}

val friendRoutes = mapOf(
    "GET /api/friends/list" to auth(::listFriends),
    "POST /api/friends/request" to auth(::requestFriend),
    "GET /api/friends/requests" to auth(::friendRequests),
    "POST /api/friends/accept" to auth(::acceptFriend),
    "POST /api/friends/decline" to auth(::declineFriend),
    "GET /api/friends/blocked" to auth(::listBlocked),
    "POST /api/friends/block" to auth(::block),
    "POST /api/friends/unblock" to auth(::unblock),
    "POST /api/reports/create" to auth(::report),
)

private fun listFriends(c: Call) = JSONObject().put("friends", jsonList(c.me.friends.map {
    JSONObject().put("id", it).put("user", userJson(Store.user(it)))
}))

private fun between(a: String, b: String) = Store.friendRequests.values.firstOrNull {
    (it.fromId == a && it.toId == b) || (it.fromId == b && it.toId == a)
}

private fun requestFriend(c: Call): Any {
    val to = Store.user(c.need("toUserId"))
    when {
        to === c.me -> throw Fail(400, "You can't add yourself")
        to.id in c.me.friends -> throw Fail(409, "You are already friends")
        between(c.me.id, to.id) != null -> throw Fail(409, "A friend request is already pending")
        Store.blockedEitherWay(c.me, to) -> throw Fail(403, "You can't add this user")
    }
    val r = FriendRequest(Store.nextId(), c.me.id, to.id)
    Store.friendRequests[r.id] = r
    Store.notify(to.id, "Friend request", "${c.me.fullName} sent you a friend request")
    return JSONObject().put("id", r.id)
}

private fun friendRequests(c: Call): Any {
    fun rows(mine: (FriendRequest) -> Boolean, other: (FriendRequest) -> String) = jsonList(
        Store.friendRequests.values.filter(mine).map { JSONObject().put("id", it.id).put("user", userJson(Store.user(other(it)))) })
    return JSONObject()
        .put("incoming", rows({ it.toId == c.me.id }, { it.fromId }))
        .put("outgoing", rows({ it.fromId == c.me.id }, { it.toId }))
}

private fun acceptFriend(c: Call): Any {
    val r = Store.friendRequests[c.need("requestId")]?.takeIf { it.toId == c.me.id }
        ?: throw Fail(404, "Friend request not found")
    Store.friendRequests.remove(r.id)
    c.me.friends.add(r.fromId)
    Store.user(r.fromId).friends.add(c.me.id)
    Store.notify(r.fromId, "Friend request accepted", "${c.me.fullName} accepted your friend request")
    return JSONObject()
}

/** Declines an incoming request, or withdraws an outgoing one. */
private fun declineFriend(c: Call): Any {
    val r = Store.friendRequests[c.need("requestId")]?.takeIf { c.me.id == it.toId || c.me.id == it.fromId }
        ?: throw Fail(404, "Friend request not found")
    Store.friendRequests.remove(r.id)
    return JSONObject()
}

private fun listBlocked(c: Call) = JSONObject().put("users", jsonList(c.me.blocked.map { userJson(Store.user(it)) }))

/** Blocking also ends the friendship and drops requests between the two. */
private fun block(c: Call): Any {
    val u = Store.user(c.need("userId"))
    if (u === c.me) throw Fail(400, "You can't block yourself")
    c.me.blocked.add(u.id)
    c.me.friends.remove(u.id)
    u.friends.remove(c.me.id)
    between(c.me.id, u.id)?.let { Store.friendRequests.remove(it.id) }
    return JSONObject()
}

private fun unblock(c: Call): Any {
    c.me.blocked.remove(c.need("userId"))
    return JSONObject()
}

private fun report(c: Call): Any {
    val u = Store.user(c.need("userId"))
    val r = Report(Store.nextId(), c.me.id, u.id, c.need("reason"), c.str("details"), c.str("messageId").ifBlank { null }, now())
    Store.reports.add(r)
    return JSONObject().put("id", r.id)
}
