// Replacement for the app's chat backend (https://chat.example), used by the tests and the start
// command: the caller's signed-in devices (one per session) and link codes that sign a new device
// in to the same account.
package com.norneren.chat.stubs

import java.time.Instant
import org.json.JSONObject

class LinkCode(val code: String, val userId: String, val expiresAt: Instant)

/** How long a link code can be scanned. */
private const val LINK_CODE_SECONDS = 300L

val deviceRoutes = mapOf(
    "GET /api/devices/list" to auth(::listDevices),
    "POST /api/devices/logout" to auth(::logoutDevices),
    "POST /api/devices/link/create" to auth(::createLinkCode),
    "POST /api/devices/link/consume" to open(::consumeLinkCode),
)

private fun listDevices(c: Call): Any {
    val rows = Store.sessions.values.filter { it.userId == c.me.id }.sortedByDescending { it.lastUsed }.map {
        JSONObject().put("id", it.id).put("userAgent", it.userAgent).put("ipAddress", it.ipAddress)
            .put("lastUsed", it.lastUsed.toString()).put("current", it === c.session)
    }
    return JSONObject().put("devices", jsonList(rows))
}

/** Signs out one of the caller's sessions, or with no sessionId all the others. */
private fun logoutDevices(c: Call): Any {
    val id = c.str("sessionId")
    val mine = Store.sessions.values.filter { it.userId == c.me.id }
    val gone = if (id.isEmpty()) mine.filter { it !== c.session } else listOf(mine.firstOrNull { it.id == id } ?: throw Fail(404, "Session not found"))
    gone.forEach { Store.sessions.remove(it.token) }
    return JSONObject()
}

private fun createLinkCode(c: Call): Any {
    val code = LinkCode(Store.code(), c.me.id, now().plusSeconds(LINK_CODE_SECONDS))
    Store.linkCodes[code.code] = code
    return JSONObject().put("code", code.code).put("url", "${c.base}/link/${code.code}")
}

private fun consumeLinkCode(c: Call): Any {
    val code = Store.linkCodes.remove(c.need("code").uppercase())
    if (code == null || code.expiresAt.isBefore(now())) throw Fail(400, "Link code expired or invalid")
    return signedIn(c, Store.user(code.userId))
}
