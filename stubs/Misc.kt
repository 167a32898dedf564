// Replacement for the app's chat backend (https://chat.example), used by the tests and the start
// command: sticker packs, the caller's notifications, and app-update information.
package com.norneren.chat.stubs

import java.time.Instant
import org.json.JSONObject

class Notice(val id: String, val userId: String, val title: String, val body: String, val createdAt: Instant)

val miscRoutes = mapOf(
    "GET /api/stickers" to auth { JSONObject().put("packs", jsonList(Store.stickerPacks)) },
    "GET /api/notifications/list" to auth(::notifications),
    "GET /api/app/update" to auth(::appUpdate),
)

private fun notifications(c: Call): Any {
    val rows = Store.notices.filter { it.userId == c.me.id }.reversed().map {
        JSONObject().put("id", it.id).put("title", it.title).put("body", it.body).put("createdAt", it.createdAt.toString())
    }
    return JSONObject().put("notifications", jsonList(rows))
}

/** Compares the caller's version with the latest release the server has, if any. */
private fun appUpdate(c: Call): Any {
    val asked = c.needQuery("version_code").toIntOrNull() ?: throw Fail(400, "version_code must be a number")
    val r = Store.release
    if (r == null || r.optInt("latestVersionCode") <= asked) return JSONObject().put("updateAvailable", false)
    return JSONObject(r.toString()).put("updateAvailable", true)
}
