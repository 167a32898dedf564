// Replacement for the app's chat backend (https://chat.example), used by the tests and the start
// command: its whole state, in memory. It starts with only the seed below; everything else is
// created through the API. Handlers run one at a time (ChatServlet locks on Store).
package com.norneren.chat.stubs

import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/** The one user and the one referral code the server creates at start (register needs a code). */
object Seed {
    const val ADMIN_USERNAME = "admin"
    const val ADMIN_PASSWORD = "admin-pass"
    const val ADMIN_NAME = "Admin"
    /** Single-use, like every referral code; more come from POST /api/referrals/generate. */
    const val REFERRAL_CODE = "WELCOME1"
}

fun now(): Instant = Instant.now()

class UserRec(val id: String, var fullName: String, var password: String, val role: String = "USER") {
    var publicId = "NR" + id.padStart(6, '0')
    var username = ""
    var about = ""
    var profilePhoto: String? = null
    /** Privacy settings as the app last sent them (PATCH /api/users/settings). */
    val settings = JSONObject()
    /** E2EE public keys by device id. */
    val keys = LinkedHashMap<String, String>()
    /** What each device published with its key ({id, deviceType, deviceName, createdAt}), by device id. */
    val devices = LinkedHashMap<String, JSONObject>()
    /** Password-wrapped E2EE key backups by keyId. */
    val keyBackups = LinkedHashMap<String, JSONObject>()
    var invitedBy: String? = null
    /** ACTIVE, SUSPENDED by an admin (no sign-in), or DELETED once idle past destructDays (no sign-in). */
    var status = "ACTIVE"
    /** Auto-delete after this many idle days (POST /api/users/self-destruct); 0: never. */
    var destructDays = 0
    /** The last request made with one of its sessions, or its last sign-in. */
    var lastActive: Instant = now()
    val createdAt: Instant = now()
    val friends = LinkedHashSet<String>()
    val blocked = LinkedHashSet<String>()
}

class SessionRec(val id: String, val token: String, val userId: String, val userAgent: String, val ipAddress: String) {
    var lastUsed: Instant = now()
    var fcmToken: String? = null
}

class Referral(val id: String, val code: String, val ownerId: String) {
    var usedBy: String? = null
}

object Store {
    private val random = SecureRandom()
    private var lastId = 0

    val users = LinkedHashMap<String, UserRec>()
    /** Sessions by token. */
    val sessions = LinkedHashMap<String, SessionRec>()
    val referrals = LinkedHashMap<String, Referral>()
    val conversations = LinkedHashMap<String, Conv>()
    val messages = LinkedHashMap<String, Msg>()
    val folders = LinkedHashMap<String, Folder>()
    val friendRequests = LinkedHashMap<String, FriendRequest>()
    val reports = mutableListOf<Report>()
    val linkCodes = LinkedHashMap<String, LinkCode>()
    val files = LinkedHashMap<String, StoredFile>()
    val notices = mutableListOf<Notice>()
    val calls = LinkedHashMap<String, CallRec>()
    val callLinks = LinkedHashMap<String, CallLink>()
    val stories = LinkedHashMap<String, Story>()
    /** What admins did, oldest first. */
    val audit = mutableListOf<AuditEntry>()
    /** Platform settings admins set (POST /api/admin/config). */
    val config = LinkedHashMap<String, String>()

    // Server configuration, empty until an admin sets the config keys stickerPacks, iceServers or
    // release (Admin.kt): the app then shows its built-in sticker packs, uses its default STUN
    // servers and sees no update.
    val stickerPacks = mutableListOf<JSONObject>()
    val iceServers = mutableListOf<JSONObject>()
    /** The latest APK ({latestVersionCode, latestVersionName, apkUrl, title, notes, forceUpdate}). */
    var release: JSONObject? = null

    init {
        val admin = addUser(Seed.ADMIN_NAME, Seed.ADMIN_PASSWORD, "ADMIN").apply { username = Seed.ADMIN_USERNAME }
        addReferral(admin, Seed.REFERRAL_CODE)
    }

    fun nextId(): String = (++lastId).toString()

    fun secret(bytes: Int): String = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    /** A short code people can type: 8 letters and digits without look-alikes. */
    fun code(): String = (1..8).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[random.nextInt(32)] }.joinToString("")

    fun addUser(fullName: String, password: String, role: String = "USER"): UserRec =
        UserRec(nextId(), fullName, password, role).also { users[it.id] = it }

    fun addReferral(owner: UserRec, code: String = code()): Referral =
        Referral(nextId(), code, owner.id).also { referrals[it.code] = it }

    /** Deletes the accounts idle longer than their auto-delete days: their sessions end and they can't sign in. */
    fun deleteIdle() {
        users.values.filter { it.destructDays > 0 && it.status != "DELETED" && it.lastActive.isBefore(now().minus(Duration.ofDays(it.destructDays.toLong()))) }
            .forEach { u -> u.status = "DELETED"; sessions.values.removeIf { it.userId == u.id } }
    }

    fun user(id: String): UserRec = users[id] ?: throw Fail(404, "User not found")

    fun blockedEitherWay(a: UserRec, b: UserRec) = b.id in a.blocked || a.id in b.blocked

    fun notify(userId: String, title: String, body: String) {
        notices.add(Notice(nextId(), userId, title, body, now()))
    }
}

/** The user object the app parses (parseUser). */
fun userJson(u: UserRec): JSONObject {
    val lastUsed = Store.sessions.values.filter { it.userId == u.id }.maxOfOrNull { it.lastUsed }
    return JSONObject()
        .put("id", u.id).put("publicId", u.publicId).put("username", u.username)
        .put("fullName", u.fullName).put("about", u.about).put("profilePhoto", u.profilePhoto)
        .put("role", u.role)
        .put("isOnline", lastUsed != null && lastUsed.isAfter(now().minusSeconds(60)))
        .put("lastSeen", lastUsed?.toString())
}

fun jsonList(items: Iterable<Any?>) = JSONArray().apply { items.forEach { put(it) } }
