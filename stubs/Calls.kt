// Replacement for the app's chat backend (https://chat.example), used by the tests and the start
// command: call records (start, accept, reject, end, history) and the ICE server list. Offer
// signalling and call links are in CallSignals.kt.
package com.norneren.chat.stubs

import java.time.Duration
import java.time.Instant
import org.json.JSONObject

class CallRec(val id: String, val conversationId: String, val callerId: String, val type: String,
              val participantIds: List<String>, val createdAt: Instant) {
    /** RINGING, then ONGOING, ENDED, REJECTED or MISSED. */
    var status = "RINGING"
    var answeredAt: Instant? = null
    var endedAt: Instant? = null
    /** The caller's SDP offer (POST /api/calls/signal). */
    var offer: JSONObject? = null
}

val callRoutes = mapOf(
    "GET /api/calls/ice" to auth { JSONObject().put("iceServers", jsonList(Store.iceServers)) },
    "GET /api/calls/history" to auth(::callHistory),
    "POST /api/calls/initiate" to auth(::initiateCall),
    "POST /api/calls/accept" to auth(::acceptCall),
    "POST /api/calls/reject" to auth(::rejectCall),
    "POST /api/calls/end" to auth(::endCall),
)

/** Seconds from the first answer to the end (or now); 0 for a call nobody answered. */
fun CallRec.seconds(): Long = answeredAt?.let { Duration.between(it, endedAt ?: now()).seconds } ?: 0

fun Call.call(): CallRec {
    val call = Store.calls[need("callId")]
    if (call == null || (call.callerId != me.id && me.id !in call.participantIds)) throw Fail(404, "Call not found")
    return call
}

/** A ringing call from the caller to the other members of the conversation asked for. */
fun Call.startCall(): CallRec {
    val conv = conv()
    val others = conv.members.keys.filter { it != me.id }
    if (others.isEmpty()) throw Fail(400, "No one to call in this chat")
    if (others.map(Store::user).any { Store.blockedEitherWay(me, it) }) throw Fail(403, "You can't call this user")
    val call = CallRec(Store.nextId(), conv.id, me.id, if (str("type") == "VIDEO") "VIDEO" else "AUDIO", others, now())
    Store.calls[call.id] = call
    Realtime.push(others, "call:incoming", JSONObject().put("callId", call.id).put("conversationId", conv.id)
        .put("callType", call.type).put("callerId", me.id).put("callerName", me.fullName).put("callerPhoto", me.profilePhoto)
        .put("caller", userJson(me)).put("participantIds", jsonList(others)))
    return call
}

private fun initiateCall(c: Call): Any {
    val call = c.startCall()
    return JSONObject().put("call", JSONObject().put("id", call.id).put("type", call.type).put("status", call.status)
        .put("conversationId", call.conversationId).put("callerId", c.me.id))
        .put("participantIds", jsonList(call.participantIds))
}

private fun acceptCall(c: Call): Any {
    val call = c.call()
    if (call.callerId == c.me.id) throw Fail(400, "You started this call")
    // A group or link call stays open to members who join after the first.
    if (call.status != "RINGING" && call.status != "ONGOING") throw Fail(409, "This call has ended")
    call.status = "ONGOING"
    call.answeredAt = call.answeredAt ?: now()
    return JSONObject()
}

private fun rejectCall(c: Call): Any {
    val call = c.call()
    if (call.status == "RINGING") {
        call.status = if (call.callerId == c.me.id) "MISSED" else "REJECTED"
        call.endedAt = now()
        pushCallEvent(call, c.me.id, "call:reject")
    }
    return JSONObject()
}

private fun endCall(c: Call): Any {
    val call = c.call()
    when (call.status) {
        "RINGING" -> call.status = "MISSED"
        "ONGOING" -> call.status = "ENDED"
        else -> return JSONObject()
    }
    call.endedAt = now()
    pushCallEvent(call, c.me.id, "call:end")
    return JSONObject()
}

/** Tells the call's other parties that [from] rejected or ended it. */
private fun pushCallEvent(call: CallRec, from: String, event: String) =
    Realtime.push(call.participantIds + call.callerId - from, event,
        JSONObject().put("callId", call.id).put("conversationId", call.conversationId).put("userId", from).put("fromUserId", from))

private fun callHistory(c: Call): Any {
    val rows = Store.calls.values.filter { it.callerId == c.me.id || c.me.id in it.participantIds }
        .sortedByDescending { it.createdAt }.map { call ->
            val outgoing = call.callerId == c.me.id
            val other = Store.user(if (outgoing) call.participantIds.first() else call.callerId)
            JSONObject().put("id", call.id).put("type", call.type).put("status", call.status)
                .put("direction", if (outgoing) "outgoing" else "incoming")
                .put("other", userJson(other)).put("createdAt", call.createdAt.toString())
                .put("durationSeconds", call.seconds())
        }
    return JSONObject().put("calls", jsonList(rows))
}
