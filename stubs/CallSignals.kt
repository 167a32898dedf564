// Replacement for the app's chat backend (https://chat.example), used by the tests and the start
// command: call signalling over REST (the caller's SDP offer, fetched by the callee with the pending
// call) and call links, which members of the chat join: the chat's live call (the link a call
// screen makes), else a call the link starts.
package com.norneren.chat.stubs

import org.json.JSONObject

class CallLink(val token: String, val callId: String)

val signalRoutes = mapOf(
    "POST /api/calls/signal" to auth(::saveOffer),
    "GET /api/calls/pending" to auth(::pendingCall),
    "POST /api/calls/link" to auth(::createLink),
    "GET /api/calls/link" to auth(::resolveLink),
)

private fun CallRec.live() = status == "RINGING" || status == "ONGOING"

private fun saveOffer(c: Call): Any {
    val call = c.call()
    if (call.callerId != c.me.id) throw Fail(403, "Only the caller sends the offer")
    if (!call.live()) throw Fail(409, "This call has ended")
    call.offer = c.body.optJSONObject("offer") ?: throw Fail(400, "offer is required")
    return JSONObject()
}

/** The call asked for, else the latest call ringing for the caller; null when there is none. */
private fun pendingCall(c: Call): Any {
    val call = if (c.query("callId").isNotEmpty()) Store.calls[c.query("callId")]?.takeIf { c.me.id in it.participantIds }
    else Store.calls.values.lastOrNull { it.status == "RINGING" && c.me.id in it.participantIds }
    return JSONObject().put("call", call?.let {
        JSONObject().put("id", it.id).put("type", it.type).put("status", it.status).put("conversationId", it.conversationId)
            .put("callerId", it.callerId).put("caller", userJson(Store.user(it.callerId))).put("offer", it.offer)
    })
}

private fun createLink(c: Call): Any {
    val conv = c.conv()
    val live = Store.calls.values.lastOrNull { it.conversationId == conv.id && it.live() && (c.me.id == it.callerId || c.me.id in it.participantIds) }
    val link = CallLink(Store.secret(12), (live ?: c.startCall()).id)
    Store.callLinks[link.token] = link
    return JSONObject().put("token", link.token).put("url", "${c.base}/join-call/${link.token}")
}

/** Works while its call lasts, for the members it rings. */
private fun resolveLink(c: Call): Any {
    val call = Store.callLinks[c.needQuery("token")]?.let { Store.calls[it.callId] }
    if (call == null || !call.live() || (c.me.id !in call.participantIds && c.me.id != call.callerId)) {
        throw Fail(404, "Call link expired or invalid")
    }
    val caller = Store.user(call.callerId)
    return JSONObject().put("callId", call.id).put("type", call.type).put("conversationId", call.conversationId)
        .put("caller", JSONObject().put("id", caller.id).put("fullName", caller.fullName).put("profilePhoto", caller.profilePhoto))
}
