// Replacement for the app's PHP bridge (https://api.backend.example/api, called by the app's
// ChatSyncBridge), used by the tests and the start command. Same server and port as the chat
// backend; ChatServlet hands it every request whose Host is api.backend.example. This file: the
// routing table, the {success, message, data} envelope, the bridge's state and seed, and mobile
// sign-in (number check, OTP by "SMS", which tests read with PhpBridge.lastOtp, MPIN, register).
package com.norneren.chat.stubs

import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONException
import org.json.JSONObject

const val PHP_HOST = "api.backend.example"

/** The bookie's settings the stand-in starts with; the bookie changes them through the bridge. */
object PhpSeed {
    /** The fixed tokens the app's bookie (admin) screens send; any of them acts as the bookie. */
    val ADMIN_TOKENS = setOf("ADMIN_TOKEN_PLACEHOLDER", "<ADMIN_TOKEN>", "YOUR_ADMIN_TOKEN", "admin_token_master")
    const val SUPPORT_PHONE = "9000000001"
    const val UPI_ID = "bookie@upi"
    const val UPI_NAME = "Official Bookie"
    const val MIN_DEPOSIT = 100
}

class Player(val id: Int, val mobile: String, var name: String, val mpin: String) {
    var balance = 0.0
    /** Bank details of the last withdrawal to a bank, offered again next time. */
    var bank: JSONObject? = null
}

class Otp(val code: String, val purpose: String, val expiresAt: Instant) {
    var tries = 0
}

object PhpBridge {
    private var lastId = 100
    fun nextId() = ++lastId

    val players = LinkedHashMap<Int, Player>()
    /** Player ids by session token. */
    val tokens = LinkedHashMap<String, Int>()
    val otps = LinkedHashMap<String, Otp>()
    val messages = mutableListOf<PhpMsg>()
    val tickets = LinkedHashMap<Int, Ticket>()
    /** Payout multipliers by game (₹10 on ank pays 10 × 10). */
    val rates = linkedMapOf("ank" to 10.0, "jodi" to 100.0, "sp" to 140.0, "dp" to 240.0, "tp" to 600.0)
    val withdrawal: JSONObject = JSONObject().put("morning_open", "10:00 AM").put("morning_close", "12:00 PM")
        .put("evening_open", "07:00 PM").put("evening_close", "08:00 PM").put("min_withdrawal", 1000)
        .put("sunday_off", true).put("notice", "")

    /**
     * OTP texts "sent", by mobile number. Kept JVM-wide (in the system properties): Robolectric
     * loads stubs/ once per sandbox, and only the copy that bound the port serves.
     */
    @Suppress("UNCHECKED_CAST")
    private val smsOutbox = System.getProperties()
        .computeIfAbsent("stubs.php.sms") { ConcurrentHashMap<String, String>() } as MutableMap<String, String>

    /** For tests: the last OTP the stand-in sent to [mobile] (10 digits), or null. */
    @JvmStatic fun lastOtp(mobile: String): String? = smsOutbox[mobile]

    fun sendSms(mobile: String, code: String) { smsOutbox[mobile] = code }
}

/** One bridge request: form and query fields (a form field wins) and the bearer token. */
class PhpCall(val req: HttpServletRequest) {
    private val token = req.getHeader("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()
    val isAdmin: Boolean get() = token in PhpSeed.ADMIN_TOKENS

    fun str(key: String): String = req.getParameterValues(key)?.lastOrNull()?.trim().orEmpty()
    fun need(key: String): String = str(key).ifBlank { throw Fail(400, "$key is required") }
    fun num(key: String): Double = need(key).toDoubleOrNull()?.takeIf { it.isFinite() } ?: throw Fail(400, "$key must be a number")
    fun admin() { if (!isAdmin) throw Fail(403, "Only the bookie can do this") }
    fun tokenPlayer(): Player? = PhpBridge.tokens[token]?.let { PhpBridge.players[it] }

    /** The signed-in player, or for the bookie the player named by user_id. */
    fun player(): Player {
        val asked = str("user_id").toIntOrNull()
        if (isAdmin) return PhpBridge.players[asked] ?: throw Fail(404, "Player not found")
        val p = tokenPlayer() ?: throw Fail(401, "Please log in again")
        if (asked != null && asked != p.id) throw Fail(403, "Not your account")
        return p
    }
}

fun ok(data: Any? = null, message: String = "OK"): JSONObject = JSONObject().put("success", true).put("message", message).put("data", data)

private val PHP_ROUTES: Map<String, (PhpCall) -> JSONObject> = mapOf(
    "POST /api/auth.php?action=check_mobile" to ::checkMobile,
    "POST /api/auth.php?action=send_otp" to ::sendOtp,
    "POST /api/auth.php?action=verify_otp" to ::verifyOtp,
    "POST /api/auth.php?action=login" to ::loginMpin,
    "POST /api/auth.php?action=register" to ::register,
) + phpChatRoutes + phpWalletRoutes + phpMarketRoutes

/** Answers one bridge request; the route is the path and the query's action. */
fun servePhp(req: HttpServletRequest, resp: HttpServletResponse) {
    val action = Regex("(?:^|&)action=([^&]*)").find(req.queryString.orEmpty())?.groupValues?.get(1)
    var status = 200
    val out = try {
        val route = PHP_ROUTES["${req.method} ${req.requestURI}" + (action?.let { "?action=$it" } ?: "")] ?: throw Fail(404, "Unknown action")
        synchronized(Store) { route(PhpCall(req)) }
    } catch (e: Fail) {
        status = e.status
        JSONObject().put("success", false).put("message", e.message)
    } catch (e: JSONException) {
        status = 400
        JSONObject().put("success", false).put("message", "Invalid JSON")
    } catch (e: RuntimeException) {
        status = 500
        JSONObject().put("success", false).put("message", "Server error: $e")
    }
    resp.status = status
    resp.contentType = "application/json; charset=utf-8"
    resp.writer.write(out.toString())
}

private const val OTP_SECONDS = 300L
private const val OTP_TRIES = 5

private fun PhpCall.mobile(): String =
    need("mobile").also { if (!Regex("\\d{10}").matches(it)) throw Fail(400, "Enter a valid 10-digit mobile number") }

private fun byMobile(mobile: String) = PhpBridge.players.values.firstOrNull { it.mobile == mobile }

private fun signedIn(p: Player, message: String): JSONObject {
    val token = Store.secret(24)
    PhpBridge.tokens[token] = p.id
    // One sign-in for both servers: the token is also a chat session of the number's chat account.
    Store.sessions[token] = SessionRec(Store.nextId(), token, p.id.toString(), "", "")
    return ok(JSONObject().put("token", token)
        .put("user", JSONObject().put("id", p.id).put("name", p.name).put("mobile", p.mobile).put("balance", p.balance)), message)
}

/** Uses up the OTP sent to [mobile] for [purpose]; a wrong code counts, and the fifth ends it. */
private fun takeOtp(mobile: String, code: String, purpose: String) {
    val otp = PhpBridge.otps[mobile]
    if (otp == null || otp.purpose != purpose || otp.expiresAt.isBefore(now())) throw Fail(400, "OTP expired, please request a new one")
    if (otp.code != code) {
        if (++otp.tries >= OTP_TRIES) PhpBridge.otps.remove(mobile)
        throw Fail(400, "Invalid OTP")
    }
    PhpBridge.otps.remove(mobile)
}

private fun checkMobile(c: PhpCall): JSONObject {
    val registered = byMobile(c.mobile()) != null
    return ok(JSONObject().put("registered", registered), if (registered) "Welcome back" else "New number")
}

private fun sendOtp(c: PhpCall): JSONObject {
    val mobile = c.mobile()
    val purpose = c.str("purpose").ifBlank { "login" }
    val registered = byMobile(mobile) != null
    if (purpose == "login" && !registered) throw Fail(404, "This number is not registered")
    if (purpose == "register" && registered) throw Fail(409, "This number is already registered")
    val code = Store.secret(4).toLong(16).rem(10_000).toString().padStart(4, '0')
    PhpBridge.otps[mobile] = Otp(code, purpose, now().plusSeconds(OTP_SECONDS))
    PhpBridge.sendSms(mobile, code)
    return ok(message = "OTP sent to +91 $mobile")
}

private fun verifyOtp(c: PhpCall): JSONObject {
    val mobile = c.mobile()
    val p = byMobile(mobile) ?: throw Fail(404, "This number is not registered")
    takeOtp(mobile, c.need("otp"), c.str("purpose").ifBlank { "login" })
    return signedIn(p, "Login successful")
}

private fun loginMpin(c: PhpCall): JSONObject {
    val p = byMobile(c.mobile())
    if (p == null || p.mpin != c.str("mpin")) throw Fail(401, "Invalid mobile number or MPIN")
    return signedIn(p, "Login successful")
}

private fun register(c: PhpCall): JSONObject {
    val mobile = c.mobile()
    val name = c.need("name")
    val mpin = c.need("mpin")
    if (!Regex("\\d{4}").matches(mpin)) throw Fail(400, "MPIN must be 4 digits")
    if (byMobile(mobile) != null) throw Fail(409, "This number is already registered")
    takeOtp(mobile, c.need("otp"), "register")
    // The number's chat account shares the player's id, so the app's user is the same on both servers.
    val p = Player(Store.addUser(name, Store.secret(12)).id.toInt(), mobile, name, mpin)
    PhpBridge.players[p.id] = p
    return signedIn(p, "Account created")
}
