// Replacement for the app's chat backend (https://chat.example), used by the tests and the start
// command: profile, privacy settings, auto-delete after idle days, password, user search, push token,
// E2EE public keys and password-wrapped key backups.
package com.norneren.chat.stubs

import org.json.JSONObject

val userRoutes = mapOf(
    "PATCH /api/users/update" to auth(::updateProfile),
    "PATCH /api/users/settings" to auth(::patchSettings),
    "POST /api/users/self-destruct" to auth(::selfDestruct),
    "POST /api/users/password" to auth(::changePassword),
    "GET /api/users/search" to auth(::searchUsers),
    "POST /api/users/push/fcm-token" to auth(::fcmToken),
    "POST /api/users/keys" to auth(::publishKey),
    "GET /api/users/keys/backup" to auth(::keyBackups),
    "POST /api/users/keys/backup" to auth(::saveKeyBackup),
)

private val SETTINGS = listOf(
    "whoCanFriendRequest", "whoCanCall", "whoCanSeePhoto", "whoCanSeeStatus", "lastSeenVisible",
    "onlineStatusVisible", "readReceipts", "silenceUnknownCallers", "statusExceptIds", "translateLang",
)

private val BACKUP_FIELDS = listOf("keyId", "publicKey", "ciphertext", "salt", "iv", "iterations", "version")

private fun updateProfile(c: Call): Any {
    val u = c.me
    val publicId = c.str("publicId").ifBlank { u.publicId }
    val username = c.str("username")
    Store.users.values.filter { it !== u }.forEach {
        if (publicId.equals(it.publicId, true) || publicId.equals(it.username, true)) throw Fail(409, "This ID is already taken")
        if (username.isNotEmpty() && (username.equals(it.username, true) || username.equals(it.publicId, true))) {
            throw Fail(409, "This username is already taken")
        }
    }
    u.fullName = c.need("fullName")
    u.about = c.str("about")
    u.publicId = publicId
    u.username = username
    if (c.str("profilePhoto").isNotEmpty()) u.profilePhoto = c.str("profilePhoto")
    return JSONObject().put("user", userJson(u))
}

private fun patchSettings(c: Call): Any {
    SETTINGS.filter { c.body.has(it) }.forEach { c.me.settings.put(it, c.body.get(it)) }
    return JSONObject().put("settings", c.me.settings)
}

/** The days of inactivity after which the account is deleted (Store.deleteIdle). */
private fun selfDestruct(c: Call): Any {
    c.me.destructDays = c.body.getInt("days")
    return JSONObject().put("days", c.me.destructDays)
}

private fun changePassword(c: Call): Any {
    if (c.str("currentPassword") != c.me.password) throw Fail(400, "Current password is incorrect")
    c.me.password = c.need("newPassword")
    return JSONObject()
}

/** Name, username or ID containing the text; not the caller, nor anyone who blocked the caller. */
private fun searchUsers(c: Call): Any {
    val q = c.needQuery("q")
    val found = Store.users.values.filter { u ->
        u !== c.me && c.me.id !in u.blocked &&
            listOf(u.fullName, u.username, u.publicId).any { it.contains(q, ignoreCase = true) }
    }
    return JSONObject().put("users", jsonList(found.map(::userJson)))
}

private fun fcmToken(c: Call): Any {
    c.session!!.fcmToken = c.need("fcmToken")
    return JSONObject()
}

private fun publishKey(c: Call): Any {
    val id = c.need("deviceId")
    c.me.keys[id] = c.need("publicKey")
    c.me.devices.getOrPut(id) { JSONObject().put("id", id).put("createdAt", now().toString()) }
        .put("deviceType", c.str("deviceType")).put("deviceName", c.str("deviceName"))
    return JSONObject()
}

private fun keyBackups(c: Call) = JSONObject().put("backups", jsonList(c.me.keyBackups.values))

private fun saveKeyBackup(c: Call): Any {
    val row = JSONObject()
    BACKUP_FIELDS.filter { c.body.has(it) }.forEach { row.put(it, c.body.get(it)) }
    c.me.keyBackups[c.need("keyId")] = row
    return JSONObject()
}
