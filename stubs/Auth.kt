// Replacement for the app's chat backend (https://chat.example), used by the tests and the start
// command: sign-in, sign-up with a referral code, sessions, and referral codes.
package com.norneren.chat.stubs

import org.json.JSONObject

val authRoutes = mapOf(
    "POST /api/auth/login" to open(::login),
    "GET /api/auth/me" to auth(::me),
    "POST /api/auth/logout" to auth(::logout),
    "POST /api/auth/register" to open(::register),
    "POST /api/referrals/validate" to open(::validateReferral),
    "GET /api/referrals/mine" to auth(::myReferrals),
    "POST /api/referrals/generate" to auth(::generateReferral),
)

/** A new session for [u] on the calling device: the app stores the token. */
fun signedIn(c: Call, u: UserRec): JSONObject {
    if (u.status == "SUSPENDED") throw Fail(403, "This account is suspended")
    if (u.status == "DELETED") throw Fail(401, "This account was deleted")
    u.lastActive = now()
    val s = SessionRec(Store.nextId(), Store.secret(24), u.id,
        c.req.getHeader("User-Agent").orEmpty(), c.req.remoteAddr.orEmpty())
    Store.sessions[s.token] = s
    return JSONObject().put("token", s.token).put("user", userJson(u))
}

private fun login(c: Call): Any {
    val id = c.need("identifier")
    val u = Store.users.values.firstOrNull {
        id.equals(it.username, true) || id.equals(it.publicId, true) || id == it.id
    }
    if (u == null || u.password != c.str("password")) throw Fail(401, "Invalid login or password")
    return signedIn(c, u)
}

private fun me(c: Call) = JSONObject().put("user", userJson(c.me)).put("settings", c.me.settings)

private fun logout(c: Call): Any {
    Store.sessions.remove(c.session!!.token)
    return JSONObject()
}

/** An unused referral code, else the error the app shows. */
private fun referral(code: String): Referral {
    val r = Store.referrals[code.trim().uppercase()] ?: throw Fail(400, "Invalid referral code")
    if (r.usedBy != null) throw Fail(400, "Referral code already used")
    return r
}

private fun register(c: Call): Any {
    val ref = referral(c.need("referralCode"))
    val name = c.need("fullName")
    val password = c.need("password")
    if (!c.flag("acceptTerms")) throw Fail(400, "Please accept the terms")
    val u = Store.addUser(name, password).apply { about = c.str("about"); invitedBy = ref.ownerId }
    ref.usedBy = u.id
    return signedIn(c, u)
}

private fun validateReferral(c: Call): Any {
    val r = referral(c.need("code"))
    val owner = Store.user(r.ownerId)
    return JSONObject().put("valid", true).put("code", r.code)
        .put("referrer", JSONObject().put("id", owner.id).put("fullName", owner.fullName))
}

private fun myReferrals(c: Call): Any {
    val rows = Store.referrals.values.filter { it.ownerId == c.me.id }.map { r ->
        JSONObject().put("id", r.id).put("code", r.code).put("usedByUser", r.usedBy?.let { userJson(Store.user(it)) })
    }
    val referrer = c.me.invitedBy?.let { Store.user(it) }
    return JSONObject().put("referrals", jsonList(rows))
        .put("myInvite", referrer?.let { JSONObject().put("referrer", JSONObject().put("fullName", it.fullName)) })
}

private fun generateReferral(c: Call): Any {
    val r = Store.addReferral(c.me)
    return JSONObject().put("id", r.id).put("code", r.code)
}
