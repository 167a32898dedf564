/*
 * Wraps the chat backend's HTTP JSON endpoints in blocking calls that build request bodies, send
 * them and turn lenient JSON replies into app models. Every endpoint method except the two
 * multipart uploads goes through req, which tries the active base first and hands each attempt to
 * doRequest; doRequest adds the bearer token and client headers and turns non-2xx replies into
 * ApiException. Parsing helpers such as asArray, parseUser, parseConversation and parseMessage
 * accept several response shapes and treat the literal text "null" as absent. Shared mutable state
 * is activeBase, the selfId remembered by login, register and me, and the ICE server cache, all in
 * @Volatile fields. Requests use OkHttp's synchronous execute, so callers must stay off the
 * Android main thread.
 */
package com.norneren.chat.data

import android.util.Log
import java.io.File
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads key as a JSON object whether the server sent a nested object or a JSON-encoded string;
 * JSON null, a blank string, the text "null" or a string that fails to parse all give null, so
 * callers never see a parse exception. Example: {"reactions":"{\"u1\":\"x\"}"} yields an object
 * with key u1.
 */
private fun JSONObject.optJsonObjectFlexible(key: String): JSONObject? {
    optJSONObject(key)?.let { return it }
    // opt returns null only for an absent key; an explicit JSON null comes back as JSONObject.NULL
    // and is filtered on the next line.
    val raw = opt(key) ?: return null
    if (raw == JSONObject.NULL) return null
    if (raw is String && raw.isNotBlank() && raw != "null") {
        return runCatching { JSONObject(raw) }.getOrNull()
    }
    return null
}

/**
 * OkHttp client for the chat backend's JSON API, with failover across candidate bases.
 */
class Api(private val tokenProvider: () -> String?) {

    /**
     * ICE_TTL_MS works out to 12 × 60 × 60 × 1000 = 43,200,000 ms and is compared against the age
     * of cachedIceAt in iceServers.
     */
    companion object {
        /** ICE servers are cached for 12 h. */
        private const val ICE_TTL_MS = 12 * 60 * 60 * 1000L
    }

    /** Last known authenticated user id — fallback for parseConversation when no id is passed. */
    @Volatile private var selfId: String? = null

    /** Fired when the server returns 401 on an authenticated request (expired/revoked session). */
    @Volatile var onUnauthorized: (() -> Unit)? = null

    /**
     * Records the signed-in user's id so parseConversation can tell which last messages are mine
     * when no id is passed, and returns the same user so login, register and me can wrap their
     * return value.
     */
    private fun rememberSelf(u: User): User {
        selfId = u.id
        return u
    }

    /**
     * Content type of every body doRequest sends; bodies are serialized as UTF-8 JSON text.
     */
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * One shared client for every request, including the multipart uploads, so the custom DNS
     * resolver, the interceptor and these timeouts apply everywhere; retryOnConnectionFailure lets
     * OkHttp retry a failed connection itself before req moves to another base.
     */
    private val client = OkHttpClient.Builder()
        .dns(NorneRenDns.INSTANCE)
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .addInterceptor(HostingerCdnInterceptor)
        .build()

    /**
     * Blank entries are dropped and duplicates merged, so the list must keep at least one
     * non-blank entry or first() at activeBase throws while the Api is constructed.
     */
    private val candidateBases: List<String> = listOf("https://chat.example", "https://chat.example".trimEnd('/'))
        .filter { it.isNotBlank() }
        .distinct()

    /** Currently working backend base — starts as the first candidate, switches to whichever base last answered. */
    @Volatile private var activeBase: String = candidateBases.first()

    /**
     * Read by uploadFile, uploadAvatar and the call and invite link builders, so those go to
     * whichever base last answered a req call; they do not fail over themselves.
     */
    val base: String get() = activeBase

    /** Convert a possibly-relative media path into an absolute URL. */
    fun absUrl(path: String?): String? {
        // Null or blank paths give null, which parseUser turns into an absent photo and
        // parseMediaArray into an empty URL.
        if (path.isNullOrBlank()) return null
        if (path.startsWith("http")) return path
        // Snapshot of the volatile field so both branches build on the same base even if req
        // switches it on another thread.
        val b = activeBase
        return if (path.startsWith("/")) "$b$path" else "$b/$path"
    }

    /**
     * Single request against one base. Returns null when the base answers 403/408 with an
     * HTML page (geo-block or timeout) so the caller can move on to the next base.
     */
    private fun doRequest(
        base: String, method: String, path: String,
        body: JSONObject?, query: Map<String, String>
    ): String? {
        // Only values are URL-encoded; keys are inserted raw. Example: {conversationId: "a b",
        // limit: "200"} gives "?conversationId=a+b&limit=200", and an empty map adds nothing.
        val qs = if (query.isEmpty()) "" else "?" + query.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }
        val rb = Request.Builder().url(base + path + qs)
        // The Authorization header is added only when tokenProvider returns non-null, so login and
        // register still go out without one.
        tokenProvider()?.let { rb.header("Authorization", "Bearer $it") }
        rb.header("Accept", "application/json")
        // Identifies native-app traffic.
        rb.header("X-NorneRen-Client", "ANDROID")
        rb.header("User-Agent", "NORNEREN-Mobile/1.0.97 (Android; Linux; OkHttp)")
        // A missing body becomes {} so DELETE, PATCH and POST always carry a JSON body; GET
        // ignores it.
        val json = body ?: JSONObject()
        // Any method string other than the three listed is sent as GET.
        when (method) {
            "DELETE" -> rb.delete(json.toString().toRequestBody(jsonType))
            "PATCH" -> rb.patch(json.toString().toRequestBody(jsonType))
            "POST" -> rb.post(json.toString().toRequestBody(jsonType))
            else -> rb.get()
        }
        // Blocking call; network failures surface here as IOException, which req catches and
        // treats as a reason to try the next base.
        val resp = client.newCall(rb.build()).execute()
        val text: String
        val code: Int
        val successful: Boolean
        // The body is read and the response closed inside use, so the connection is released
        // before any error handling or return.
        resp.use { r ->
            text = r.body?.string().orEmpty()
            code = r.code
            successful = r.isSuccessful
        }
        // Only an HTML body with 403 or 408 counts as a block page; a JSON 403 falls through to
        // ApiException, which req also fails over on, while a JSON 408 is thrown to the caller.
        if ((code == 403 || code == 408) && text.trimStart().startsWith("<")) {
            Log.w("NorneRenApi", "Geo-block or timeout HTML from $base (code $code), trying next base...")
            return null
        }
        if (!successful) {
            // 401 means the session token is no longer valid — trigger global logout,
            // but never for the login, register or referral-validation endpoints.
            if (code == 401 && !path.contains("/api/auth/login") && !path.contains("/api/auth/register") && !path.contains("/api/referrals/validate")) {
                onUnauthorized?.invoke()
            }
            // Uses the server's non-blank "error" field when the body is JSON, otherwise a generic
            // text with the status, e.g. "Request failed (500)".
            val msg = runCatching { JSONObject(text).optString("error") }.getOrNull()
                ?.takeIf { it.isNotBlank() } ?: "Request failed ($code)"
            // The status travels with the exception so req can choose between failover for 403 and
            // 503 and rethrowing.
            throw ApiException(msg, code)
        }
        // Any 2xx body, even an empty one, comes back as a non-null string, which req treats as
        // success.
        return text
    }

    /**
     * Failover wrapper: try the currently-active base first, then the other candidates.
     * Connection failures, 403/503 errors and HTML geo-block/timeout pages move on to the next
     * base; any other HTTP error is thrown as-is. A base that answers successfully becomes active.
     */
    private fun req(
        method: String,
        path: String,
        body: JSONObject? = null,
        query: Map<String, String> = emptyMap()
    ): String {
        // Keeps the most recent failure so the caller sees the last base's error rather than a
        // generic one.
        var lastConnectFailure: Throwable? = null
        // Active base first, then the others in their listed order. Example: with bases [A, B] and
        // B active, B is tried, then A.
        val ordered = listOf(activeBase) + candidateBases.filter { it != activeBase }
        for (base in ordered) {
            try {
                // A null from doRequest, meaning an HTML block page, moves on without recording a
                // failure.
                val text = doRequest(base, method, path, body, query) ?: continue
                // Only a successful answer moves activeBase, so later calls and absUrl start from
                // the base that last worked.
                activeBase = base
                return text
            } catch (e: ApiException) {
                // HTTP errors other than 403/503 are surfaced immediately.
                if (e.code != 403 && e.code != 503) throw e
                lastConnectFailure = e
                Log.w("NorneRenApi", "Request to $base failed: ${e.message}, trying next base")
            } catch (e: Exception) {
                lastConnectFailure = e
                Log.w("NorneRenApi", "Request to $base failed: ${e.message}, trying next base")
            }
        }
        // When every base returned an HTML block page nothing was recorded, so the caller gets a
        // synthetic 503 "All servers unreachable".
        throw lastConnectFailure ?: ApiException("All servers unreachable", 503)
    }

    // ---------------- auth ----------------
    fun login(identifier: String, password: String): Pair<String, User> {
        val r = req("POST", "/api/auth/login",
            JSONObject().put("identifier", identifier).put("password", password))
        // A reply that is not JSON throws JSONException here; it is not wrapped in ApiException.
        val o = JSONObject(r)
        val token = o.optString("token")
        // Both a user object and a non-blank token are required; either missing gives ApiException
        // with code 0.
        val user = o.optJSONObject("user") ?: throw ApiException("Invalid login response")
        if (token.isBlank()) throw ApiException("Invalid login response")
        // The user passes through rememberSelf so later conversation parsing knows the signed-in
        // id.
        return token to rememberSelf(parseUser(user))
    }

    fun me(): User? {
        val o = JSONObject(req("GET", "/api/auth/me"))
        // isNull is true for both JSON null and an absent key, so a reply without a user means no
        // session and yields null instead of an error.
        if (o.isNull("user")) return null
        // Only a user value that is present but not an object is rejected.
        val u = o.optJSONObject("user") ?: throw ApiException("Invalid session response")
        return rememberSelf(parseUser(u))
    }

    /**
     * Failures are swallowed so local sign-out can go ahead even when the server is unreachable or
     * the token is already invalid.
     */
    fun logout() { runCatching { req("POST", "/api/auth/logout", JSONObject()) } }

    /**
     * Returns the raw reply; a 401 here does not trigger onUnauthorized because doRequest excludes
     * this path.
     */
    fun validateReferral(code: String) = JSONObject(req("POST", "/api/referrals/validate", JSONObject().put("code", code)))
    fun register(referralCode: String, fullName: String, password: String, about: String): Pair<String, User> {
        // acceptTerms is always sent as true, and the reply is checked the same way as in login.
        val r = req("POST", "/api/auth/register",
            JSONObject().put("referralCode", referralCode).put("fullName", fullName).put("password", password).put("about", about).put("acceptTerms", true))
        val o = JSONObject(r)
        val token = o.optString("token")
        val user = o.optJSONObject("user") ?: throw ApiException("Invalid register response")
        if (token.isBlank()) throw ApiException("Invalid register response")
        return token to rememberSelf(parseUser(user))
    }

    // Server-side E2EE key backups.
    fun e2eeKeyBackups(): JSONArray = JSONObject(req("GET", "/api/users/keys/backup")).optJSONArray("backups") ?: JSONArray()
    /**
     * The backup object is posted unchanged as the request body and the reply is ignored.
     */
    fun saveE2eeKeyBackup(backup: JSONObject) { req("POST", "/api/users/keys/backup", backup) }

    // ---------------- chats ----------------
    fun conversations(includeArchived: Boolean = false, myId: String? = null): List<Conversation> {
        // The flag is sent only when true, so the default request carries no query string.
        val q = if (includeArchived) mapOf("includeArchived" to "true") else emptyMap()
        var r = req("GET", "/api/conversations/list", null, q)
        var arr = asArray(r)
        // Array entries that are not objects are skipped; myId, when given, takes precedence over
        // the remembered selfId.
        return (0 until arr.length()).mapNotNull { parseConversation(arr.optJSONObject(it), myId) }
    }

    fun messages(conversationId: String, myId: String? = null): List<ChatMessage> {
        // The limit is fixed at 200 and no paging parameter is sent.
        val r = req("GET", "/api/conversations/messages", null, mapOf("conversationId" to conversationId, "limit" to "200"))
        val arr = asArray(r)
        // myId decides each message's mine flag and which status rows count as recipients'
        // receipts; a null myId marks nothing as mine.
        return (0 until arr.length()).mapNotNull { parseMessage(arr.optJSONObject(it), myId) }
    }

    fun sendText(
        conversationId: String,
        content: String,
        myId: String,
        replyToId: String? = null,
        type: String = "TEXT",
        viewOnce: Boolean = false,
        silent: Boolean = false,
        scheduledAt: String? = null
    ): ChatMessage {
        // Optional fields are added only when set, so a plain text send carries just
        // conversationId, type and content.
        val b = JSONObject().put("conversationId", conversationId).put("type", type).put("content", content)
        if (!replyToId.isNullOrBlank()) b.put("replyToId", replyToId)
        if (viewOnce) b.put("viewOnce", true)
        if (silent) b.put("silent", true)
        if (!scheduledAt.isNullOrBlank()) b.put("scheduledAt", scheduledAt)
        val r = req("POST", "/api/messages/send", b)
        val o = JSONObject(r)
        // A scheduled send returns no full message, so a local placeholder is built from the
        // request with createdAt set to the server's sendAt and scheduled = true.
        if (o.optBoolean("scheduled")) {
            return ChatMessage(
                id = o.optString("id"),
                conversationId = conversationId,
                senderId = myId,
                senderName = "",
                type = type,
                content = content,
                createdAt = o.optString("sendAt"),
                mine = true,
                replyToId = replyToId,
                silent = silent,
                scheduled = true,
            )
        }
        // parseMessage returns null only for a null object, so the !! cannot fail here; a non-JSON
        // reply already fails in the JSONObject constructor.
        return parseMessage(o, myId)!!
    }

    fun viewOnce(messageId: String): JSONObject {
        val r = req("POST", "/api/messages/view-once", JSONObject().put("messageId", messageId))
        return JSONObject(r)
    }

    fun keepMessage(messageId: String, keep: Boolean = true): Boolean {
        val r = req("POST", "/api/messages/keep", JSONObject().put("messageId", messageId).put("keep", keep))
        // Returns the server's keep value, falling back to the requested one when the reply omits
        // it.
        return JSONObject(r).optBoolean("keep", keep)
    }

    fun setConversationPrefs(
        conversationId: String,
        wallpaper: String? = null,
        notifSound: String? = null,
        chatLocked: Boolean? = null,
    ): JSONObject {
        val b = JSONObject().put("conversationId", conversationId)
        // Null arguments are left out, so only the prefs actually passed appear in the body.
        wallpaper?.let { b.put("wallpaper", it) }
        notifSound?.let { b.put("notifSound", it) }
        chatLocked?.let { b.put("chatLocked", it) }
        return JSONObject(req("POST", "/api/conversations/prefs", b))
    }

    fun savedMessages(): String {
        val r = req("POST", "/api/conversations/saved", JSONObject())
        // Returns the saved-messages conversation id, or an empty string when the reply lacks it.
        return JSONObject(r).optString("conversationId")
    }

    fun folders(): List<ChatFolder> {
        val arr = asArray(req("GET", "/api/folders"))
        return (0 until arr.length()).mapNotNull { parseFolder(arr.optJSONObject(it)) }
    }

    fun createFolder(name: String, emoji: String = "📁", conversationIds: List<String> = emptyList()): ChatFolder {
        val a = JSONArray()
        conversationIds.forEach { a.put(it) }
        val b = JSONObject().put("name", name).put("emoji", emoji)
        // The array is attached only when non-empty, so a folder created without ids sends no
        // conversationIds key.
        if (conversationIds.isNotEmpty()) b.put("conversationIds", a)
        // parseFolder returns null only for null input, so the !! holds for any JSON object reply.
        return parseFolder(JSONObject(req("POST", "/api/folders", b)))!!
    }

    fun patchFolder(
        id: String,
        name: String? = null,
        emoji: String? = null,
        conversationIds: List<String>? = null,
    ): ChatFolder {
        val b = JSONObject().put("id", id)
        if (name != null) b.put("name", name)
        if (emoji != null) b.put("emoji", emoji)
        // Null omits conversationIds entirely, while an empty list still sends an empty array.
        if (conversationIds != null) {
            val a = JSONArray()
            conversationIds.forEach { a.put(it) }
            b.put("conversationIds", a)
        }
        return parseFolder(JSONObject(req("PATCH", "/api/folders", b)))!!
    }

    /**
     * The id travels as a query parameter; doRequest still sends {} as the DELETE body.
     */
    fun deleteFolder(id: String) { req("DELETE", "/api/folders", null, mapOf("id" to id)) }

    fun translate(text: String, to: String = "en"): String {
        val r = req("POST", "/api/translate", JSONObject().put("text", text).put("to", to))
        // Falls back to the original text when the reply has no translated field.
        return JSONObject(r).optString("translated", text)
    }

    fun stickers(): List<com.norneren.chat.data.StickerPack> {
        val r = req("GET", "/api/stickers")
        // A reply without packs yields an empty list; non-object packs and blank sticker entries
        // are dropped.
        val arr = JSONObject(r).optJSONArray("packs") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val p = arr.optJSONObject(i) ?: return@mapNotNull null
            val items = p.optJSONArray("stickers") ?: JSONArray()
            val list = (0 until items.length()).mapNotNull { j -> items.optString(j).takeIf { it.isNotBlank() } }
            com.norneren.chat.data.StickerPack(p.optString("id"), p.optString("name"), list)
        }
    }

    fun liveLocation(conversationId: String, lat: Double, lng: Double, until: Long? = null) {
        val b = JSONObject().put("conversationId", conversationId).put("lat", lat).put("lng", lng)
        // until is included only when given, and every failure is swallowed, so this call never
        // throws.
        if (until != null) b.put("until", until)
        runCatching { req("POST", "/api/messages/live-location", b) }
    }

    private fun parseFolder(o: JSONObject?): ChatFolder? {
        // A missing or blank emoji gets the default folder icon, and blank ids are removed from
        // conversationIds.
        if (o == null) return null
        val ids = (o.optJSONArray("conversationIds") ?: JSONArray())
        return ChatFolder(
            id = o.optString("id"),
            name = o.optString("name"),
            emoji = o.optString("emoji", "📁").takeIf { it.isNotBlank() } ?: "📁",
            conversationIds = (0 until ids.length()).map { ids.optString(it) }.filter { it.isNotBlank() },
        )
    }

    fun react(messageId: String, emoji: String): Map<String, String> {
        val r = req("POST", "/api/messages/react", JSONObject().put("messageId", messageId).put("emoji", emoji))
        val o = JSONObject(r)
        // A reply without a reactions object gives an empty map; each key is copied with its value
        // read as a string.
        val reactions = o.optJSONObject("reactions") ?: return emptyMap()
        val out = mutableMapOf<String, String>()
        reactions.keys().forEach { k -> out[k] = reactions.optString(k) }
        return out
    }

    fun forwardMessage(messageId: String, toConversationId: String) {
        req("POST", "/api/messages/forward", JSONObject().put("messageId", messageId).put("toConversationId", toConversationId))
    }

    fun editMessage(messageId: String, content: String) {
        req("POST", "/api/messages/edit", JSONObject().put("messageId", messageId).put("content", content))
    }

    fun setDisappearing(conversationId: String, seconds: Int) {
        req("POST", "/api/conversations/disappearing", JSONObject().put("conversationId", conversationId).put("seconds", seconds))
    }

    fun conversationMedia(conversationId: String): List<com.norneren.chat.data.ChatMedia> {
        val r = req("GET", "/api/conversations/media", null, mapOf("conversationId" to conversationId))
        // Server may return a flat array or an object with categorized keys.
        if (r.trim().startsWith("[")) return parseMediaArray(asArray(r))
        // In the categorized shape the result is ordered images, videos, documents, then audio; a
        // missing category contributes nothing.
        val o = JSONObject(r)
        return parseMediaArray(o.optJSONArray("images")) +
            parseMediaArray(o.optJSONArray("videos")) +
            parseMediaArray(o.optJSONArray("documents")) +
            parseMediaArray(o.optJSONArray("audio"))
    }

    private fun parseMediaArray(arr: JSONArray?): List<com.norneren.chat.data.ChatMedia> {
        if (arr == null) return emptyList()
        // Entries that are not objects are skipped, and a blank mediaUrl becomes an empty url
        // because absUrl returns null.
        return (0 until arr.length()).mapNotNull { i ->
            val it = arr.optJSONObject(i) ?: return@mapNotNull null
            com.norneren.chat.data.ChatMedia(
                id = it.optString("id"), type = it.optString("type"),
                url = absUrl(it.optString("mediaUrl")) ?: "",
                fileName = it.optString("fileName"), createdAt = it.optString("createdAt"),
            )
        }
    }

    fun markRead(conversationId: String) {
        // Read receipts must not blow up the UI if the server rejects or the network drops —
        // swallow all failures here.
        runCatching { req("POST", "/api/conversations/read", JSONObject().put("conversationId", conversationId)) }
    }

    /** Delivered/seen receipts — failures are ignored. */
    fun markStatus(messageId: String, status: String) {
        runCatching {
            req("POST", "/api/messages/status", JSONObject().put("messageId", messageId).put("status", status))
        }
    }

    // ---------------- people ----------------
    fun searchUsers(q: String): List<User> {
        // A blank query returns at once without a network call.
        if (q.isBlank()) return emptyList()
        val r = req("GET", "/api/users/search", null, mapOf("q" to q))
        val arr = asArray(r)
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(::parseUser) }
    }

    fun createDirect(userId: String): String {
        val r = req("POST", "/api/conversations/create", JSONObject().put("userId", userId))
        // Returns the conversation id, or an empty string if the reply lacks it.
        return JSONObject(r).optString("conversationId")
    }

    fun friends(): List<FriendRow> {
        val r = req("GET", "/api/friends/list")
        val arr = asArray(r)
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // The user may be nested under user or friend, or the row itself is the user; the row
            // id falls back to the user's id when the row has none.
            val userObj = o.optJSONObject("user") ?: o.optJSONObject("friend") ?: o
            FriendRow(id = o.optString("id", userObj.optString("id")), user = parseUser(userObj))
        }
    }

    fun calls(): List<CallRow> {
        val r = req("GET", "/api/calls/history")
        // Accepts {calls: [...]} as well as a bare array or any other shape asArray understands.
        val arr = if (r.trim().startsWith("{")) JSONObject(r).optJSONArray("calls") ?: JSONArray() else asArray(r)
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // The other party is looked up as other, then otherUser, then receiver for outgoing
            // rows and caller otherwise; if none exists the name is "Unknown" and the id empty.
            val other = o.optJSONObject("other") ?: o.optJSONObject("otherUser")
                ?: o.optJSONObject(if (o.optString("direction") == "outgoing") "receiver" else "caller")
            // The row-level photo is used only when no other-party object was found. Duration
            // prefers durationSeconds when present and non-null, e.g. {durationSeconds: 42,
            // duration: 7} gives 42; otherwise duration, or 0.
            CallRow(
                id = o.optString("id"), type = o.optString("type", "AUDIO"),
                status = o.optString("status"), otherName = other?.optString("fullName") ?: "Unknown",
                otherId = other?.optString("id") ?: "",
                createdAt = o.optString("createdAt"),
                outgoing = o.optString("direction") == "outgoing" || o.optBoolean("isOutgoing"),
                photo = absUrl((other?.optString("profilePhoto") ?: o.optString("photo")).takeIf { it.isNotBlank() && it != "null" }),
                duration = if (o.has("durationSeconds") && !o.isNull("durationSeconds")) o.optInt("durationSeconds") else o.optInt("duration")
            )
        }
    }

    /** Raw active-story groups. */
    fun storiesRaw(): JSONArray = asArray(req("GET", "/api/stories/list"))

    // ---------------- profile + settings ----------------
    fun updateProfile(fullName: String, about: String, publicId: String, username: String, profilePhoto: String? = null): User {
        // profilePhoto is sent only when non-blank; otherwise the key is left out.
        val body = JSONObject().put("fullName", fullName).put("about", about)
            .put("publicId", publicId).put("username", username)
        if (!profilePhoto.isNullOrBlank()) body.put("profilePhoto", profilePhoto)
        // The PATCH reply is discarded; the returned user comes from a fresh me() call, which also
        // updates selfId.
        req("PATCH", "/api/users/update", body)
        return me() ?: throw ApiException("Profile saved but refresh failed")
    }

    fun userSettings(): UserSettings {
        // Settings come from the same endpoint as me(); a reply without settings yields the
        // defaults in parseSettings.
        val me = JSONObject(req("GET", "/api/auth/me"))
        val s = me.optJSONObject("settings") ?: JSONObject()
        return parseSettings(s)
    }

    fun patchSettings(settings: UserSettings) {
        val ids = JSONArray().apply { settings.statusExceptIds.forEach { put(it) } }
        // statusExceptIds is sent as a JSON-encoded string rather than an array; parseExceptIds
        // accepts both forms when reading it back.
        val body = JSONObject()
            .put("whoCanFriendRequest", settings.whoCanFriendRequest)
            .put("whoCanCall", settings.whoCanCall)
            .put("whoCanSeePhoto", settings.whoCanSeePhoto)
            .put("whoCanSeeStatus", settings.whoCanSeeStatus)
            .put("lastSeenVisible", settings.lastSeenVisible)
            .put("onlineStatusVisible", settings.onlineStatusVisible)
            .put("readReceipts", settings.readReceipts)
            .put("silenceUnknownCallers", settings.silenceUnknownCallers)
            .put("statusExceptIds", ids.toString())
        // A blank language is left out rather than sent as an empty string.
        if (settings.translateLang.isNotBlank()) body.put("translateLang", settings.translateLang)
        req("PATCH", "/api/users/settings", body)
    }

    /** Auto-delete: the server deletes the account once it has been idle for [days] days. */
    fun setSelfDestruct(days: Int) {
        req("POST", "/api/users/self-destruct", JSONObject().put("days", days))
    }

    // ---------------- updates ----------------
    /** Calls GET /api/app/update?version_code=N. */
    fun checkAppUpdate(versionCode: Int): AppUpdateInfo {
        // versionCode is sent as a query value, e.g. 42 becomes ?version_code=42.
        val r = req("GET", "/api/app/update", null, mapOf("version_code" to versionCode.toString()))
        val o = JSONObject(r)
        // A relative apkUrl is resolved against the active base via absUrl().
        val apkUrl = o.optString("apkUrl").let {
            // Blank stays empty, absolute URLs are kept, and a relative path such as
            // /files/app.apk becomes the active base followed by /files/app.apk.
            if (it.isBlank()) "" else if (it.startsWith("http")) it else absUrl(it) ?: ""
        }
        // The checksum falls back to a sha256 key when apkSha256 is blank; clientVersionCode is
        // not filled here and keeps its default.
        return AppUpdateInfo(
            updateAvailable = o.optBoolean("updateAvailable"),
            latestVersionCode = o.optInt("latestVersionCode"),
            latestVersionName = o.optString("latestVersionName"),
            apkUrl = apkUrl,
            title = o.optString("title"),
            notes = o.optString("notes"),
            forceUpdate = o.optBoolean("forceUpdate"),
            apkSha256 = o.optString("apkSha256").ifBlank { o.optString("sha256") },
        )
    }

    // ---------------- referrals ----------------
    fun myReferrals(): Pair<List<ReferralCode>, String?> {
        val o = JSONObject(req("GET", "/api/referrals/mine"))
        val arr = o.optJSONArray("referrals") ?: JSONArray()
        val codes = (0 until arr.length()).mapNotNull { i ->
            val r = arr.optJSONObject(i) ?: return@mapNotNull null
            // usedBy, usedByPublicId and usedByPhoto are null when the code has no usedByUser
            // object; a blank or "null" expiresAt becomes null.
            val joined = r.optJSONObject("usedByUser")
            ReferralCode(
                id = r.optString("id"), code = r.optString("code"),
                usedBy = joined?.optString("fullName"),
                usedByPublicId = joined?.optString("publicId"),
                usedByPhoto = joined?.optString("profilePhoto"),
                expiresAt = r.optString("expiresAt").takeIf { it.isNotBlank() && it != "null" },
            )
        }
        // Name of the user who invited the signed-in user, or null when myInvite or its referrer
        // is missing.
        val inviter = o.optJSONObject("myInvite")?.optJSONObject("referrer")?.optString("fullName")
        return codes to inviter
    }

    fun generateReferral(): String {
        // An empty note is always sent.
        val o = JSONObject(req("POST", "/api/referrals/generate", JSONObject().put("note", "")))
        // Reads code at the top level; only when that key is absent does it fall back to
        // referral.code and then an empty string.
        return o.optString("code", o.optJSONObject("referral")?.optString("code") ?: "")
    }

    // ---------------- starred ----------------
    fun starredMessages(): List<StarredMessage> {
        val r = req("GET", "/api/messages/starred")
        val arr = asArray(r)
        return (0 until arr.length()).mapNotNull { i ->
            val it = arr.optJSONObject(i) ?: return@mapNotNull null
            val sender = it.optJSONObject("sender")
            var content = it.optString("content")
            // Content that looks like a JSON object is shown as an encrypted placeholder instead
            // of its raw text; blank content shows the lowercased type, e.g. IMAGE becomes image.
            if (content.trim().startsWith("{")) content = "🔒 Encrypted message"
            StarredMessage(
                id = it.optString("id"), conversationId = it.optString("conversationId"),
                senderName = sender?.optString("fullName") ?: "Unknown",
                content = content.ifBlank { it.optString("type").lowercase() },
                createdAt = it.optString("createdAt")
            )
        }
    }

    // ---------------- devices ----------------
    fun devices(): List<DeviceSession> {
        val r = req("GET", "/api/devices/list")
        val arr = asArray(r)
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val ua = o.optString("userAgent")
            // The device label prefers device, then deviceName, then a guess from the user agent;
            // lastUsed falls back to lastActive.
            DeviceSession(
                id = o.optString("id"),
                device = o.optString("device").takeIf { it.isNotBlank() }
                    ?: o.optString("deviceName").takeIf { it.isNotBlank() }
                    ?: parseDeviceFromUa(ua),
                userAgent = ua,
                ip = o.optString("ipAddress"),
                lastUsed = o.optString("lastUsed").takeIf { it.isNotBlank() } ?: o.optString("lastActive"),
                current = o.optBoolean("current")
            )
        }
    }

    fun logoutDevice(sessionId: String) { req("POST", "/api/devices/logout", JSONObject().put("sessionId", sessionId)) }
    /** POST /api/devices/logout with no sessionId. */
    fun logoutOtherDevices() { req("POST", "/api/devices/logout", JSONObject()) }

    fun registerFcm(token: String) {
        req("POST", "/api/users/push/fcm-token", JSONObject().put("fcmToken", token))
    }

    // ---------------- calls ----------------
    fun saveCallOffer(callId: String, offer: JSONObject) {
        // The offer object is nested as-is under offer next to the call id.
        req("POST", "/api/calls/signal", JSONObject().put("callId", callId).put("offer", offer))
    }

    fun pendingCall(callId: String? = null): JSONObject? {
        // A null or blank callId sends no query at all.
        val query = callId?.takeIf { it.isNotBlank() }?.let { mapOf("callId" to it) } ?: emptyMap()
        val response = req("GET", "/api/calls/pending", query = query)
        // Null when the reply has no call object.
        return JSONObject(response).optJSONObject("call")
    }

    fun createLinkCode(): JSONObject = JSONObject(req("POST", "/api/devices/link/create", JSONObject()))

    fun consumeLinkCode(code: String): Pair<String, User> {
        val response = JSONObject(req("POST", "/api/devices/link/consume", JSONObject().put("code", code)))
        // getString and getJSONObject throw JSONException when token or user is missing, and the
        // user does not pass through rememberSelf, so selfId is not updated here.
        val token = response.getString("token")
        val user = parseUser(response.getJSONObject("user"))
        return token to user
    }

    fun notifications(): List<Notif> {
        val arr = asArray(req("GET", "/api/notifications/list"))
        return (0 until arr.length()).mapNotNull { i ->
            val n = arr.optJSONObject(i) ?: return@mapNotNull null
            Notif(n.optString("id"), n.optString("title"), n.optString("body"), n.optString("createdAt"))
        }
    }

    // ---------------- friend requests + blocked ----------------
    fun friendRequest(toUserId: String) {
        req("POST", "/api/friends/request", JSONObject().put("toUserId", toUserId))
    }

    fun friendRequests(): List<FriendRequestRow> {
        val o = JSONObject(req("GET", "/api/friends/requests"))
        val out = mutableListOf<FriendRequestRow>()
        val incoming = o.optJSONArray("incoming") ?: JSONArray()
        // Incoming rows are added before outgoing ones; rows without a user object are skipped,
        // and the boolean records which list a row came from.
        for (i in 0 until incoming.length()) {
            val r = incoming.optJSONObject(i) ?: continue
            val u = r.optJSONObject("user") ?: continue
            out.add(FriendRequestRow(r.optString("id"), parseUser(u), true))
        }
        val outgoing = o.optJSONArray("outgoing") ?: JSONArray()
        for (i in 0 until outgoing.length()) {
            val r = outgoing.optJSONObject(i) ?: continue
            val u = r.optJSONObject("user") ?: continue
            out.add(FriendRequestRow(r.optString("id"), parseUser(u), false))
        }
        return out
    }

    fun acceptFriend(requestId: String) {
        req("POST", "/api/friends/accept", JSONObject().put("requestId", requestId))
    }

    fun declineFriend(requestId: String) {
        req("POST", "/api/friends/decline", JSONObject().put("requestId", requestId))
    }

    /** Returns the list of blocked users (GET /api/friends/blocked). */
    fun blockedUsers(): List<User> {
        val arr = asArray(req("GET", "/api/friends/blocked"))
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(::parseUser) }
    }

    fun unblock(userId: String) {
        req("POST", "/api/friends/unblock", JSONObject().put("userId", userId))
    }

    fun blockUser(userId: String, reason: String = "") {
        val b = JSONObject().put("userId", userId)
        // reason is sent only when non-blank.
        if (reason.isNotBlank()) b.put("reason", reason)
        req("POST", "/api/friends/block", b)
    }

    fun reportUser(userId: String, reason: String, details: String = "", messageId: String? = null) {
        val b = JSONObject().put("userId", userId).put("reason", reason)
        // details and messageId are optional and left out when blank.
        if (details.isNotBlank()) b.put("details", details)
        if (!messageId.isNullOrBlank()) b.put("messageId", messageId)
        req("POST", "/api/reports/create", b)
    }

    fun initiateCall(conversationId: String, video: Boolean, group: Boolean = false): Pair<String, List<String>> {
        val b = JSONObject().put("conversationId", conversationId)
            .put("type", if (video) "VIDEO" else "AUDIO").put("group", group)
        val o = JSONObject(req("POST", "/api/calls/initiate", b))
        // The call id is read from call.id, falling back to a top-level id; participantIds keeps
        // non-blank entries in order.
        val callId = o.optJSONObject("call")?.optString("id")?.takeIf { it.isNotBlank() }
            ?: o.optString("id")
        val ids = mutableListOf<String>()
        o.optJSONArray("participantIds")?.let { arr ->
            for (j in 0 until arr.length()) { val s = arr.optString(j); if (s.isNotBlank()) ids.add(s) }
        }
        return callId to ids
    }

    /** Generate a shareable call link. Returns (token, joinUrl). */
    fun createCallLink(conversationId: String, video: Boolean = false): Pair<String, String> {
        val b = JSONObject().put("conversationId", conversationId).put("type", if (video) "VIDEO" else "AUDIO")
        val o = JSONObject(req("POST", "/api/calls/link", b))
        val token = o.optString("token")
        // An absolute url is kept; otherwise, given a token, a join link is built on the current
        // base, e.g. token t1 gives base/join-call/t1; with neither, the raw and possibly empty
        // url is returned.
        val url = o.optString("url").let { if (it.startsWith("http")) it else if (token.isNotBlank()) "$base/join-call/$token" else it }
        return token to url
    }

    /** Resolve a call-link token. */
    fun resolveCallLink(token: String): JSONObject =
        JSONObject(req("GET", "/api/calls/link", query = mapOf("token" to token)))

    /**
     * End and reject swallow errors so tearing down a call never throws, while accept passes
     * failures to the caller.
     */
    fun endCall(callId: String) { runCatching { req("POST", "/api/calls/end", JSONObject().put("callId", callId)) } }
    fun acceptCall(callId: String) { req("POST", "/api/calls/accept", JSONObject().put("callId", callId)) }
    fun rejectCall(callId: String) { runCatching { req("POST", "/api/calls/reject", JSONObject().put("callId", callId)) } }

    /**
     * Both fields are set together, and only after a fetch that returned at least one server.
     */
    @Volatile private var cachedIce: List<JSONObject>? = null
    @Volatile private var cachedIceAt: Long = 0L
    fun iceServers(): List<JSONObject> {
        val cached = cachedIce
        // Example: fetched at time T, a call at T+11 h returns the cached list, and one at T+12 h
        // or later fetches again.
        if (cached != null && System.currentTimeMillis() - cachedIceAt < ICE_TTL_MS) return cached
        // Any failure, including every base failing, returns an empty list without touching the
        // cache; an expired cache is not used as a fallback.
        val text = runCatching { req("GET", "/api/calls/ice") }.getOrNull() ?: return emptyList()
        val arr = JSONObject(text).optJSONArray("iceServers") ?: return emptyList()
        val fresh = (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i) }
        // An empty server list is not cached, so the next call asks again.
        if (fresh.isNotEmpty()) {
            cachedIce = fresh
            cachedIceAt = System.currentTimeMillis()
        }
        return fresh
    }

    // ---------------- stories ----------------
    fun createStory(
        content: String,
        type: String = "TEXT",
        mediaUrl: String? = null,
        bgColor: String = "#10b981",
        musicUrl: String? = null,
        musicTitle: String? = null,
        exceptUserIds: List<String>? = null,
    ): JSONObject {
        // bgColor is always sent; the optional media, music and exclusion fields are left out when
        // empty.
        val b = JSONObject().put("type", type).put("content", content).put("bgColor", bgColor)
        if (!mediaUrl.isNullOrBlank()) b.put("mediaUrl", mediaUrl)
        if (!musicUrl.isNullOrBlank()) b.put("musicUrl", musicUrl)
        if (!musicTitle.isNullOrBlank()) b.put("musicTitle", musicTitle)
        if (!exceptUserIds.isNullOrEmpty()) b.put("exceptUserIds", JSONArray().apply { exceptUserIds.forEach { put(it) } })
        return JSONObject(req("POST", "/api/stories/create", b))
    }

    fun likeStory(storyId: String): Pair<Boolean, Int> {
        val o = JSONObject(req("POST", "/api/stories/like", JSONObject().put("storyId", storyId)))
        // liked defaults to false and likeCount to 0 when absent.
        return o.optBoolean("liked") to o.optInt("likeCount")
    }

    /**
     * Story views are fire-and-forget; failures are swallowed.
     */
    fun viewStory(storyId: String) { runCatching { req("POST", "/api/stories/view", JSONObject().put("storyId", storyId)) } }
    fun deleteStory(storyId: String) { req("POST", "/api/stories/delete", JSONObject().put("storyId", storyId)) }

    /** Owner-only: total view count + list of viewers for one of the user's own active stories. */
    fun storyViewers(storyId: String): Pair<Int, List<StoryViewerRow>> {
        // Fetches all of the user's own stories and scans for the matching id.
        val arr = asArray(req("GET", "/api/stories/mine"))
        for (i in 0 until arr.length()) {
            val s = arr.optJSONObject(i) ?: continue
            if (s.optString("id") != storyId) continue
            val viewers = s.optJSONArray("viewers") ?: JSONArray()
            val rows = (0 until viewers.length()).mapNotNull { j ->
                val v = viewers.optJSONObject(j) ?: return@mapNotNull null
                val u = v.optJSONObject("user") ?: JSONObject()
                StoryViewerRow(
                    id = u.optString("id"),
                    name = u.optString("fullName"),
                    photo = absUrl(u.optString("profilePhoto")),
                    viewedAt = v.optString("viewedAt"),
                )
            }
            // viewCount falls back to the number of parsed viewer rows; an id that is not found
            // gives 0 and an empty list.
            return s.optInt("viewCount", rows.size) to rows
        }
        return 0 to emptyList()
    }

    fun stories(myId: String): List<StoryItem> {
        val arr = asArray(req("GET", "/api/stories/list"))
        val out = mutableListOf<StoryItem>()
        for (i in 0 until arr.length()) {
            val group = arr.optJSONObject(i) ?: continue
            // The author sits under user, or the group object itself holds the author fields; each
            // story in a group becomes one flat StoryItem.
            val user = group.optJSONObject("user") ?: group
            val items = group.optJSONArray("stories") ?: JSONArray()
            for (j in 0 until items.length()) {
                val s = items.optJSONObject(j) ?: continue
                out.add(StoryItem(
                    id = s.optString("id"), userId = user.optString("id"),
                    userName = user.optString("fullName"),
                    photo = absUrl(user.optString("profilePhoto")),
                    content = s.optString("content"),
                    type = s.optString("type", "TEXT"),
                    mine = user.optString("id") == myId,
                    mediaUrl = s.optString("mediaUrl").takeIf { it.isNotBlank() && it != "null" }?.let(::absUrl),
                    bgColor = s.optString("bgColor", "#10b981").takeIf { it.isNotBlank() } ?: "#10b981",
                    createdAt = s.optString("createdAt"),
                    viewedByMe = s.optBoolean("viewedByMe"),
                    viewCount = s.optInt("viewCount"),
                    likeCount = s.optInt("likeCount"),
                    likedByMe = s.optBoolean("likedByMe"),
                    musicUrl = s.optString("musicUrl").takeIf { it.isNotBlank() && it != "null" }?.let(::absUrl),
                    musicTitle = s.optString("musicTitle").takeIf { it.isNotBlank() && it != "null" },
                ))
            }
        }
        return out
    }

    // ---------------- group management ----------------
    fun createGroup(title: String, memberIds: List<String>): String {
        val a = JSONArray().apply { memberIds.forEach { put(it) } }
        val r = req("POST", "/api/conversations/group/create", JSONObject().put("title", title).put("memberIds", a))
        // Returns the new conversation id, or an empty string if absent.
        return JSONObject(r).optString("conversationId")
    }

    /** Group info + member roster. */
    fun groupInfo(conversationId: String): GroupInfo {
        val o = JSONObject(req("GET", "/api/conversations/group/info", null, mapOf("conversationId" to conversationId)))
        val arr = o.optJSONArray("members") ?: JSONArray()
        val members = (0 until arr.length()).mapNotNull { i ->
            val m = arr.optJSONObject(i) ?: return@mapNotNull null
            com.norneren.chat.data.GroupMember(
                id = m.optString("id"), publicId = m.optString("publicId"),
                username = m.optString("username"), fullName = m.optString("fullName"),
                profilePhoto = absUrl(m.optString("profilePhoto").takeIf { it.isNotBlank() && it != "null" }),
                isOnline = m.optBoolean("isOnline"), role = m.optString("role", "MEMBER"),
                joinedAt = m.optString("joinedAt"),
            )
        }
        // id falls back to the requested conversationId, a blank title becomes "Group", a "null"
        // description becomes empty, and myRole defaults to MEMBER.
        return GroupInfo(
            id = o.optString("id", conversationId),
            title = o.optString("title").ifBlank { "Group" },
            description = o.optString("description").takeIf { it != "null" } ?: "",
            avatar = absUrl(o.optString("avatar").takeIf { it.isNotBlank() && it != "null" }),
            createdBy = o.optString("createdBy").takeIf { it.isNotBlank() && it != "null" },
            createdAt = o.optString("createdAt"),
            myRole = o.optString("myRole", "MEMBER"),
            members = members,
        )
    }

    fun updateGroup(conversationId: String, title: String? = null, description: String? = null, avatar: String? = null) {
        // Only non-null fields are sent, so an empty string is transmitted while null leaves the
        // field out.
        val b = JSONObject().put("conversationId", conversationId)
        if (title != null) b.put("title", title)
        if (description != null) b.put("description", description)
        if (avatar != null) b.put("avatar", avatar)
        req("POST", "/api/conversations/group/update", b)
    }

    fun addGroupMember(conversationId: String, userId: String) {
        req("POST", "/api/conversations/group/add-member", JSONObject().put("conversationId", conversationId).put("userId", userId))
    }

    fun removeGroupMember(conversationId: String, userId: String) {
        req("POST", "/api/conversations/group/remove-member", JSONObject().put("conversationId", conversationId).put("userId", userId))
    }

    fun setGroupRole(conversationId: String, userId: String, role: String) {
        req("POST", "/api/conversations/group/set-role", JSONObject().put("conversationId", conversationId).put("userId", userId).put("role", role))
    }

    fun leaveGroup(conversationId: String) {
        req("POST", "/api/conversations/group/leave", JSONObject().put("conversationId", conversationId))
    }

    /** Ensure invite URLs open on the live domain, never localhost. */
    private fun inviteLink(token: String, url: String): String {
        // Without a token there is nothing to rebuild from, so the server's url is returned
        // unchanged.
        if (token.isBlank()) return url
        val safe = url.isNotBlank() && !url.contains("0.0.0.0") && !url.contains("localhost")
        return if (safe) url else "$base/join-group/$token"
    }

    /** Get the invite link (token + url) for a group — for sharing. */
    fun groupInvite(conversationId: String): Pair<String, String> {
        val o = JSONObject(req("GET", "/api/conversations/group/invite", null, mapOf("conversationId" to conversationId)))
        val token = o.optString("token"); val url = o.optString("url")
        return token to inviteLink(token, url)
    }

    fun resetGroupInvite(conversationId: String): Pair<String, String> {
        // Same path as groupInvite but a POST with reset true; the reply is normalized the same
        // way.
        val o = JSONObject(req("POST", "/api/conversations/group/invite", JSONObject().put("conversationId", conversationId).put("reset", true)))
        val token = o.optString("token"); val url = o.optString("url")
        return token to inviteLink(token, url)
    }

    /** Join a group via invite token; returns the group's conversationId. */
    fun joinGroup(token: String): String {
        val o = JSONObject(req("POST", "/api/conversations/group/join", JSONObject().put("token", token)))
        return o.optString("conversationId")
    }

    // ---------------- chat mgmt ----------------
    fun muteConversation(conversationId: String, muted: Boolean) { req("POST", "/api/conversations/mute", JSONObject().put("conversationId", conversationId).put("muted", muted)) }
    fun pinConversation(conversationId: String, pinned: Boolean) { req("POST", "/api/conversations/pin", JSONObject().put("conversationId", conversationId).put("pinned", pinned)) }
    fun markUnread(conversationId: String) { req("POST", "/api/conversations/unread", JSONObject().put("conversationId", conversationId)) }

    // ---------------- file upload ----------------
    fun uploadFile(file: File, mime: String): String {
        // Multipart upload with the file in the form field file; unlike req it goes only to the
        // current base, does not fail over and does not call onUnauthorized on 401.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", file.name, file.asRequestBody(mime.toMediaType()))
            .build()
        val rb = Request.Builder().url(base + "/api/files/upload")
        tokenProvider()?.let { rb.header("Authorization", "Bearer $it") }
        rb.header("Accept", "application/json")
        rb.header("X-NorneRen-Client", "ANDROID")
        rb.header("User-Agent", "NorneRenChat-Android/1.0.97")
        rb.post(body)
        client.newCall(rb.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                val msg = runCatching { JSONObject(text).optString("error") }.getOrNull()?.takeIf { it.isNotBlank() }
                    ?: "Upload failed (${resp.code})"
                // Thrown with code 0, so callers cannot read the HTTP status from it.
                throw ApiException(msg)
            }
            // Returns the url field as the server sent it, without absUrl, or an empty string when
            // missing.
            return JSONObject(text).optString("url")
        }
    }

    // ---------------- admin & security ----------------
    fun adminStats() = JSONObject(req("GET", "/api/admin/stats"))
    fun adminAnalytics() = JSONObject(req("GET", "/api/admin/analytics"))
    fun adminUserDetail(userId: String) =
        JSONObject(req("GET", "/api/admin/user-detail", null, mapOf("userId" to userId)))
    fun adminViewMessages(conversationId: String) =
        JSONObject(req("GET", "/api/admin/view-messages", null, mapOf("conversationId" to conversationId, "limit" to "200")))
    fun adminDecrypt(messageId: String): String {
        val o = JSONObject(req("POST", "/api/admin/decrypt", JSONObject().put("messageId", messageId)))
        // Returns the plaintext, else the server's error text, else the default message when both
        // are absent.
        return o.optString("plaintext").ifBlank { o.optString("error", "Could not decrypt") }
    }
    fun adminSetReport(reportId: String, status: String) {
        req("POST", "/api/admin/reports", JSONObject().put("reportId", reportId).put("status", status))
    }

    fun changePassword(current: String, next: String) {
        req("POST", "/api/users/password", JSONObject().put("currentPassword", current).put("newPassword", next))
    }

    /**
     * Returns the raw backup body; restoreBackup parses its argument into a JSONObject before
     * posting, so a string that is not a JSON object throws JSONException there.
     */
    fun backupJson(): String = req("GET", "/api/messages/backup")
    fun restoreBackup(json: String) { req("POST", "/api/messages/restore", JSONObject(json)) }
    fun exportConversation(conversationId: String): String =
        req("GET", "/api/conversations/export", null, mapOf("conversationId" to conversationId, "format" to "json"))

    fun archiveConversation(conversationId: String, archived: Boolean) {
        req("POST", "/api/conversations/archive", JSONObject().put("conversationId", conversationId).put("archived", archived))
    }
    fun deleteConversation(conversationId: String) {
        req("POST", "/api/conversations/delete", JSONObject().put("conversationId", conversationId))
    }
    fun starMessage(messageId: String) {
        req("POST", "/api/messages/star", JSONObject().put("messageId", messageId))
    }
    fun deleteMessage(messageId: String) {
        req("POST", "/api/messages/delete", JSONObject().put("messageId", messageId))
    }

    /** Upload a profile photo (multipart to the server), then refresh the user profile. */
    fun uploadAvatar(file: File, mime: String): User {
        // Same multipart flow as uploadFile without the Accept header; the reply body is only
        // checked for an error, and the updated user is fetched again with me().
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", file.name, file.asRequestBody(mime.toMediaType()))
            .build()
        val rb = Request.Builder().url(base + "/api/users/avatar")
        tokenProvider()?.let { rb.header("Authorization", "Bearer $it") }
        rb.header("X-NorneRen-Client", "ANDROID")
        rb.header("User-Agent", "NorneRenChat-Android/1.0.97")
        rb.post(body)
        client.newCall(rb.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                val msg = runCatching { JSONObject(text).optString("error") }.getOrNull()?.takeIf { it.isNotBlank() }
                    ?: "Avatar upload failed (${resp.code})"
                throw ApiException(msg)
            }
        }
        // A successful upload followed by a missing session raises ApiException rather than
        // returning null.
        return me() ?: throw ApiException("Photo uploaded but refresh failed")
    }

    // ---------------- admin actions (full panel) ----------------
    fun adminUsers(search: String = "", status: String = "", role: String = "", page: Int = 1): Pair<List<JSONObject>, Int> {
        // search is always sent, even when empty, while status and role are added only when
        // non-blank; the page size is fixed at 40.
        val q = mutableMapOf("search" to search, "pageSize" to "40", "page" to page.toString())
        if (status.isNotBlank()) q["status"] = status
        if (role.isNotBlank()) q["role"] = role
        val o = JSONObject(req("GET", "/api/admin/users", null, q))
        val arr = o.optJSONArray("users") ?: JSONArray()
        // total defaults to the page's row count when the reply omits it.
        val total = o.optInt("total", arr.length())
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) } to total
    }

    fun adminAction(action: String, targetUserId: String, reason: String = "", extra: JSONObject = JSONObject()) {
        val b = JSONObject().put("action", action).put("targetUserId", targetUserId).put("reason", reason)
        // Extra keys are copied after the fixed fields, so an extra action, targetUserId or reason
        // replaces the one built above.
        extra.keys().forEach { k -> b.put(k, extra.get(k)) }
        req("POST", "/api/admin/action", b)
    }

    fun adminReports(page: Int = 1, status: String = ""): Pair<List<JSONObject>, Int> {
        // Reports use a page size of 200 and audit logs 100; both return the server's total or
        // else the row count.
        val q = mutableMapOf("page" to page.toString(), "pageSize" to "200")
        if (status.isNotBlank()) q["status"] = status
        val o = JSONObject(req("GET", "/api/admin/reports", null, q))
        val arr = o.optJSONArray("reports") ?: JSONArray()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) } to o.optInt("total", arr.length())
    }

    fun adminAudit(page: Int = 1, action: String = ""): Pair<List<JSONObject>, Int> {
        val q = mutableMapOf("page" to page.toString(), "pageSize" to "100")
        if (action.isNotBlank()) q["action"] = action
        val o = JSONObject(req("GET", "/api/admin/audit", null, q))
        // Audit rows may arrive under logs or audit.
        val arr = o.optJSONArray("logs") ?: o.optJSONArray("audit") ?: JSONArray()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) } to o.optInt("total", arr.length())
    }

    // ---- moderated content (groups / stories / calls) ----
    fun adminGroups(): List<JSONObject> {
        val o = JSONObject(req("GET", "/api/admin/groups")); val a = o.optJSONArray("groups") ?: JSONArray()
        return (0 until a.length()).mapNotNull { a.optJSONObject(it) }
    }
    /**
     * Admin deletes pass the id as a query parameter on DELETE.
     */
    fun adminDeleteGroup(id: String) { req("DELETE", "/api/admin/groups", null, mapOf("id" to id)) }

    fun adminStories(): List<JSONObject> {
        val o = JSONObject(req("GET", "/api/admin/stories")); val a = o.optJSONArray("stories") ?: JSONArray()
        return (0 until a.length()).mapNotNull { a.optJSONObject(it) }
    }
    fun adminDeleteStory(id: String) { req("DELETE", "/api/admin/stories", null, mapOf("id" to id)) }

    fun adminPlatformCalls(): List<JSONObject> {
        val o = JSONObject(req("GET", "/api/admin/calls")); val a = o.optJSONArray("calls") ?: JSONArray()
        return (0 until a.length()).mapNotNull { a.optJSONObject(it) }
    }

    /**
     * Returns the raw export body as text for the requested type.
     */
    fun adminExportCsv(type: String): String = req("GET", "/api/admin/export", null, mapOf("type" to type))

    // ---- referral tree (flat rows with usedByUser + referrer) ----
    fun adminReferrals(): Pair<List<JSONObject>, IntArray> {
        val o = JSONObject(req("GET", "/api/admin/referrals"))
        // Accepts either a tree or a referrals key at the top level.
        val arr = o.optJSONArray("tree") ?: o.optJSONArray("referrals") ?: JSONArray()
        // Grouped entries carry a "referrals" array; flatten them to one row per referral.
        val rows = mutableListOf<JSONObject>()
        for (i in 0 until arr.length()) {
            val anchor = arr.optJSONObject(i) ?: continue
            val referrals = anchor.optJSONArray("referrals")
            // Entries without a nested referrals array are already flat rows and are kept as they
            // are.
            if (referrals == null) { rows.add(anchor); continue }
            val referrer = anchor.optJSONObject("referrer")
            for (j in 0 until referrals.length()) {
                val r = referrals.optJSONObject(j) ?: continue
                // Example: an anchor with referrer R and referrals [a, b] yields two rows, each
                // carrying R as referrer; a usedBy object is stored as usedByUser, and usedByUser
                // is read only when usedBy is absent.
                rows.add(JSONObject()
                    .put("id", r.optString("id")).put("code", r.optString("code"))
                    .put("createdAt", r.optString("createdAt")).put("expiresAt", r.optString("expiresAt"))
                    .put("note", r.optString("note")).put("referrer", referrer)
                    .apply { r.optJSONObject("usedBy")?.let { put("usedByUser", it) } ?: r.optJSONObject("usedByUser")?.let { put("usedByUser", it) } })
            }
        }
        // Stats are [totalReferrals, usedReferrals, totalReferrers]; the first defaults to the
        // flattened row count and the others to 0.
        val stats = intArrayOf(o.optInt("totalReferrals", rows.size), o.optInt("usedReferrals"), o.optInt("totalReferrers"))
        return rows to stats
    }

    // ---- broadcasts ----
    fun adminBroadcast(title: String, message: String, scope: String = "all") {
        req("POST", "/api/admin/broadcast", JSONObject().put("title", title).put("message", message).put("scope", scope))
    }

    // ---- platform config ----
    fun adminConfig(): JSONObject = JSONObject(req("GET", "/api/admin/config")).optJSONObject("config") ?: JSONObject()
    fun adminSetConfig(key: String, value: String) {
        req("POST", "/api/admin/config", JSONObject().put("key", key).put("value", value))
    }

    fun publishPublicKey(publicKey: String, deviceId: String) {
        // deviceType and deviceName are fixed; only the key and device id vary.
        req("POST", "/api/users/keys", JSONObject().put("publicKey", publicKey).put("deviceId", deviceId).put("deviceType", "ANDROID").put("deviceName", "Android"))
    }

    /** Register our own device public key. */
    fun uploadPublicKey(publicKey: String, deviceId: String = "android_main") {
        // Delegates with android_main as the default device id.
        publishPublicKey(publicKey, deviceId)
    }

    fun conversationMemberKeys(conversationId: String): Pair<List<E2ee.MemberKey>, Boolean> {
        val r = req("GET", "/api/conversations/keys", null, mapOf("conversationId" to conversationId))
        // No members array returns an empty list and false.
        val arr = JSONObject(r).optJSONArray("members") ?: return emptyList<E2ee.MemberKey>() to false
        val out = mutableListOf<E2ee.MemberKey>()
        // An empty members array counts as missing keys, so the Boolean is true only when at least
        // one member exists and every object member has at least one key.
        var missingAnyKey = arr.length() == 0
        for (i in 0 until arr.length()) {
            val m = arr.optJSONObject(i) ?: continue
            val uid = m.optString("userId")
            // Collects publicKeys entries, then inserts the legacy publicKey at index 0, skipping
            // blanks and "null", and removes duplicates keeping first positions. Example:
            // publicKey K0 and publicKeys [K1, K0] give [K0, K1].
            val keys = buildList {
                m.optJSONArray("publicKeys")?.let { publicKeyArray ->
                    for (j in 0 until publicKeyArray.length()) {
                        val pk = publicKeyArray.optString(j)
                        if (pk.isNotBlank() && pk != "null") add(pk)
                    }
                }
                val legacy = m.optString("publicKey")
                if (legacy.isNotBlank() && legacy != "null") add(0, legacy)
            }.distinct()
            if (keys.isEmpty()) missingAnyKey = true
            keys.forEachIndexed { index, k ->
                E2ee.rememberSender(uid, k)
                // The first key's id is the bare user id and later ones get an index suffix, so
                // user u with the example above gets ids u and u:1; every key is also passed to
                // E2ee.rememberSender.
                out.add(E2ee.MemberKey(uid, k, keyId = if (index == 0) uid else "$uid:$index"))
            }
        }
        // Non-object member entries are skipped without affecting the completeness flag.
        return out to !missingAnyKey
    }

    fun sendMedia(conversationId: String, type: String, content: String, mediaUrl: String? = null, myId: String,
                  fileName: String? = null, duration: Int? = null, waveform: String? = null,
                  mediaType: String? = null, replyToId: String? = null, viewOnce: Boolean = false, silent: Boolean = false,
                  scheduledAt: String? = null): ChatMessage {
        // Same request shape as sendText plus media fields, each left out when null or blank.
        val b = JSONObject().put("conversationId", conversationId).put("type", type).put("content", content)
        if (!mediaUrl.isNullOrBlank()) b.put("mediaUrl", mediaUrl)
        if (!fileName.isNullOrBlank()) b.put("fileName", fileName)
        if (duration != null) b.put("duration", duration)
        if (!waveform.isNullOrBlank()) b.put("waveform", waveform)
        if (!mediaType.isNullOrBlank()) b.put("mediaType", mediaType)
        if (!replyToId.isNullOrBlank()) b.put("replyToId", replyToId)
        if (viewOnce) b.put("viewOnce", true)
        if (silent) b.put("silent", true)
        if (!scheduledAt.isNullOrBlank()) b.put("scheduledAt", scheduledAt)
        val r = req("POST", "/api/messages/send", b)
        val o = JSONObject(r)
        // The scheduled placeholder echoes the media fields from the request, with duration 0 when
        // none was given.
        if (o.optBoolean("scheduled")) {
            return ChatMessage(
                id = o.optString("id"),
                conversationId = conversationId,
                senderId = myId,
                senderName = "",
                type = type,
                content = content,
                createdAt = o.optString("sendAt"),
                mine = true,
                replyToId = replyToId,
                mediaUrl = mediaUrl,
                fileName = fileName,
                duration = duration ?: 0,
                waveform = waveform,
                viewOnce = viewOnce,
                silent = silent,
                scheduled = true,
            )
        }
        // As in sendText, parseMessage returns non-null for any object, so the !! does not throw.
        return parseMessage(o, myId)!!
    }

    /** Group members of a conversation. */
    fun groupMembers(conversationId: String): List<User> {
        // Reads the group info endpoint but parses each member with parseUser, so only the fields
        // parseUser reads are kept.
        val r = req("GET", "/api/conversations/group/info", null, mapOf("conversationId" to conversationId))
        val arr = JSONObject(r).optJSONArray("members") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { parseUser(arr.optJSONObject(it) ?: return@mapNotNull null) }
    }

    // ---------------- parsing (lenient) ----------------
    /** Server may return statusExceptIds as a JSON array or a JSON-encoded string. */
    private fun parseExceptIds(o: JSONObject): List<String> {
        // Example: ["a",""] as an array or as the string "[\"a\",\"\"]" both give [a]; a blank
        // string, "null", an unparsable string or any other type gives an empty list.
        val raw = o.opt("statusExceptIds") ?: return emptyList()
        val arr: JSONArray? = when (raw) {
            is JSONArray -> raw
            is String -> if (raw.isBlank() || raw == "null") null else runCatching { JSONArray(raw) }.getOrNull()
            else -> null
        }
        if (arr == null) return emptyList()
        return (0 until arr.length()).mapNotNull { arr.optString(it).takeIf(String::isNotBlank) }
    }

    /**
     * Missing keys default to EVERYONE for friend requests and photo, FRIENDS for calls and
     * status, last seen, online status and read receipts on, silencing unknown callers off, and a
     * blank translate language.
     */
    private fun parseSettings(o: JSONObject) = UserSettings(
        whoCanFriendRequest = o.optString("whoCanFriendRequest", "EVERYONE"),
        whoCanCall = o.optString("whoCanCall", "FRIENDS"),
        whoCanSeePhoto = o.optString("whoCanSeePhoto", "EVERYONE"),
        whoCanSeeStatus = o.optString("whoCanSeeStatus", "FRIENDS"),
        lastSeenVisible = o.optBoolean("lastSeenVisible", true),
        onlineStatusVisible = o.optBoolean("onlineStatusVisible", true),
        readReceipts = o.optBoolean("readReceipts", true),
        silenceUnknownCallers = o.optBoolean("silenceUnknownCallers"),
        statusExceptIds = parseExceptIds(o),
        translateLang = o.optString("translateLang"),
    )

    /**
     * Order matters: iPhone user agents also contain Mac OS and Android ones contain Linux, so the
     * more specific checks come first; matching ignores case, and a blank agent becomes This
     * device.
     */
    private fun parseDeviceFromUa(ua: String): String = when {
        ua.contains("iPhone", true) -> "iPhone"
        ua.contains("iPad", true) -> "iPad"
        ua.contains("Android", true) -> "Android device"
        ua.contains("Macintosh", true) || ua.contains("Mac OS", true) -> "Mac"
        ua.contains("Windows", true) -> "Windows PC"
        ua.contains("Linux", true) -> "Linux device"
        ua.isBlank() -> "This device"
        else -> "Web browser"
    }

    private fun asArray(text: String): JSONArray {
        val t = text.trim()
        // A bare array is returned directly.
        if (t.startsWith("[")) return JSONArray(t)
        val o = JSONObject(t)
        // Otherwise the first key in this list present on the object wins, e.g. {messages: [...]}
        // gives the messages array; getJSONArray throws if that key holds a non-array, and an
        // object with none of these keys yields an empty array.
        for (k in listOf(
            "conversations",
            "messages",
            "friends",
            "calls",
            "results",
            "devices",
            "sessions",
            "notifications",
            "starred",
            "users",
            "blocked",
            "stories",
            "media",
            "folders",
            "packs",
        )) {
            if (o.has(k)) return o.getJSONArray(k)
        }
        return JSONArray()
    }

    /**
     * Missing fields become empty strings; a blank or "null" photo is absent, role defaults to
     * USER and a blank lastSeen becomes null.
     */
    private fun parseUser(o: JSONObject) = User(
        id = o.optString("id"),
        publicId = o.optString("publicId"),
        username = o.optString("username"),
        fullName = o.optString("fullName"),
        about = o.optString("about"),
        profilePhoto = absUrl(o.optString("profilePhoto").takeIf { it.isNotBlank() && it != "null" }),
        role = o.optString("role", "USER"),
        isOnline = o.optBoolean("isOnline"),
        lastSeen = o.optString("lastSeen").takeIf { it.isNotBlank() },
    )

    private fun parseConversation(o: JSONObject?, myId: String? = null): Conversation? {
        if (o == null) return null
        // A passed myId wins over the selfId remembered by login, register or me.
        val selfId = myId ?: this@Api.selfId
        val other = o.optJSONObject("otherUser")
        val group = o.optJSONObject("group")
        val last = o.optJSONObject("lastMessage")
        val lastType = last?.optString("type", "TEXT") ?: "TEXT"
        // Content starting with { is checked before the type, so an encrypted message of any type
        // previews as Encrypted message; an unlisted type such as CONTACT previews as Contact.
        val preview = when {
            last == null -> ""
            last.optString("content").trim().startsWith("{") -> "Encrypted message"
            lastType == "IMAGE" || lastType == "GIF" -> "Photo"
            lastType == "VIDEO" -> "Video"
            lastType == "VOICE" || lastType == "AUDIO" -> "Voice message"
            lastType == "DOCUMENT" -> last.optString("fileName").ifBlank { "Document" }
            lastType == "STICKER" -> "Sticker"
            lastType == "VIDEO_NOTE" -> "Video note"
            lastType == "POLL" -> "Poll"
            lastType == "LOCATION" -> "Location"
            lastType == "TEXT" -> last.optString("content")
            // Any other type — show the capitalized type name as a readable label.
            else -> lastType.lowercase().replaceFirstChar { it.uppercase() }
        }
        val lastSenderId = last?.optString("senderId").orEmpty()
        // Group previews: show who sent the last message.
        val previewSenderName = last?.optJSONObject("sender")?.optString("fullName")?.takeIf(String::isNotBlank)
            ?: last?.optString("senderName")?.takeIf { it.isNotBlank() && it != "null" }
        // The sender id comparison wins when both ids are known; otherwise the server's
        // lastMessageMine flag, then the message's mine flag, else false.
        val lastIsMine = when {
            selfId != null && lastSenderId.isNotBlank() -> lastSenderId == selfId
            o.has("lastMessageMine") -> o.optBoolean("lastMessageMine")
            last != null && last.has("mine") -> last.optBoolean("mine")
            else -> false
        }
        // Starts from the server's flags, which the loop below can only turn on, using any other
        // participant's row that has a deliveredAt or seenAt value.
        val lastDelivered = o.optBoolean("lastDelivered") || (last?.optBoolean("delivered") == true)
        val lastSeen = o.optBoolean("lastSeen") || (last?.optBoolean("seen") == true)
        val statuses = last?.optJSONArray("statuses")
        var statusDelivered = lastDelivered
        var statusSeen = lastSeen
        if (statuses != null) {
            for (si in 0 until statuses.length()) {
                val row = statuses.optJSONObject(si) ?: continue
                // Rows for the signed-in user are skipped so only recipients' receipts count; with
                // no known id every row counts.
                if (selfId != null && row.optString("userId") == selfId) continue
                if (row.optString("deliveredAt").isNotBlank() && row.optString("deliveredAt") != "null") statusDelivered = true
                if (row.optString("seenAt").isNotBlank() && row.optString("seenAt") != "null") statusSeen = true
            }
        }
        // Precedence is the conversation's lastStatus, then the message's status, then a derived
        // value. Example: my message with another member's row holding only deliveredAt gives
        // delivered; someone else's message with no receipts gives null.
        val lastStatus = o.optString("lastStatus").takeIf { it.isNotBlank() && it != "null" }
            ?: last?.optString("status")?.takeIf { it.isNotBlank() && it != "null" }
            ?: when {
                statusSeen -> "seen"
                statusDelivered -> "delivered"
                lastIsMine -> "sent"
                else -> null
            }
        // lastDelivered is true whenever seen is, so a seen message never shows as undelivered; a
        // missing group object gives memberCount 0 and role MEMBER.
        return Conversation(
            id = o.optString("id"), type = o.optString("type", "DIRECT"),
            title = o.optString("title").takeIf { it.isNotBlank() && it != "null" },
            otherUser = other?.let(::parseUser),
            groupTitle = group?.optString("title"),
            memberCount = group?.optInt("memberCount") ?: 0,
            lastMessage = preview, lastMessageType = lastType,
            lastMessageAt = last?.optString("createdAt"),
            unreadCount = o.optInt("unreadCount"),
            isPinned = o.optBoolean("isPinned"), isMuted = o.optBoolean("isMuted"),
            isArchived = o.optBoolean("isArchived"),
            disappearingSeconds = o.optInt("disappearingSeconds"),
            groupAvatar = absUrl(group?.optString("avatar")?.takeIf { it.isNotBlank() && it != "null" }),
            groupDescription = group?.optString("description")?.takeIf { it.isNotBlank() && it != "null" },
            myRole = group?.optString("myRole", "MEMBER") ?: "MEMBER",
            lastMessageMine = lastIsMine,
            lastMessageSender = previewSenderName,
            lastDelivered = statusDelivered || statusSeen,
            lastSeen = statusSeen,
            lastStatus = lastStatus,
            wallpaper = o.optString("wallpaper").takeIf { it.isNotBlank() && it != "null" },
            notifSound = o.optString("notifSound").takeIf { it.isNotBlank() && it != "null" },
            chatLocked = o.optBoolean("chatLocked"),
        )
    }

    /**
     * Returns null only for a null object; every other object yields a message, with defaults for
     * missing fields.
     */
    fun parseMessage(o: JSONObject?, myId: String?): ChatMessage? {
        if (o == null) return null
        val sender = o.optJSONObject("sender")
        val c = o.optString("content")
        val senderId = o.optString("senderId")
        val reactions = mutableMapOf<String, String>()
        // Reactions may be an object or a JSON-encoded string; each key maps to its value read as
        // a string.
        o.optJsonObjectFlexible("reactions")?.let { obj -> obj.keys().forEach { k -> reactions[k] = obj.optString(k) } }

        val statusRows = mutableListOf<MessageStatusRow>()
        var delivered = false
        var seen = false
        var deliveredAt: String? = null
        var seenAt: String? = null
        o.optJSONArray("statuses")?.let { arr ->
            for (i in 0 until arr.length()) {
                val row = arr.optJSONObject(i) ?: continue
                val dAt = row.optString("deliveredAt").takeIf { it.isNotBlank() && it != "null" }
                val sAt = row.optString("seenAt").takeIf { it.isNotBlank() && it != "null" }
                statusRows.add(MessageStatusRow(row.optString("userId"), dAt, sAt))
                // Receipts count only from other users' rows, or from every row when myId is null;
                // deliveredAt and seenAt keep the first timestamp in array order, while statusRows
                // keeps every row including my own.
                if (myId == null || row.optString("userId") != myId) {
                    if (dAt != null) { delivered = true; if (deliveredAt == null) deliveredAt = dAt }
                    if (sAt != null) { seen = true; if (seenAt == null) seenAt = sAt }
                }
            }
        }
        // starredBy may be an array or a JSON-encoded array string; starred is true when it
        // contains myId or the starred flag is set.
        val starredArr = o.optJSONArray("starredBy")
            ?: o.optString("starredBy").takeIf { it.isNotBlank() && it != "null" }
                ?.let { runCatching { JSONArray(it) }.getOrNull() }
        val starredByMeList = myId != null && starredArr != null &&
            (0 until starredArr.length()).any { starredArr.optString(it) == myId }

        // mine and the starred check need a non-null myId; a missing sender gives the name User,
        // and delivered is forced true when seen.
        val msg = ChatMessage(
            id = o.optString("id"), conversationId = o.optString("conversationId"),
            senderId = senderId,
            senderName = sender?.optString("fullName") ?: "User",
            type = o.optString("type", "TEXT"),
            content = c,
            createdAt = o.optString("createdAt"),
            mine = myId != null && senderId == myId,
            replyToId = o.optString("replyToId").takeIf { it.isNotBlank() && it != "null" },
            reactions = reactions,
            edited = o.optString("editedAt").let { it.isNotBlank() && it != "null" },
            delivered = delivered || seen,
            seen = seen,
            starred = starredByMeList || o.optBoolean("starred"),
            mediaUrl = o.optString("mediaUrl").takeIf { it.isNotBlank() && it != "null" }?.let { absUrl(it) },
            fileName = o.optString("fileName").takeIf { it.isNotBlank() && it != "null" },
            duration = o.optInt("duration"),
            waveform = o.optString("waveform").takeIf { it.isNotBlank() && it != "null" },
            viewOnce = o.optBoolean("viewOnce"),
            viewOnceOpenedAt = o.optString("viewOnceOpenedAt").takeIf { it.isNotBlank() && it != "null" },
            silent = o.optBoolean("silent"),
            keep = o.optBoolean("keep"),
            expiresAt = o.optString("expiresAt").takeIf { it.isNotBlank() && it != "null" },
            deliveredAt = deliveredAt, seenAt = seenAt, statuses = statusRows,
            senderPublicKeys = buildList {
                // The single publicKey comes first, then the publicKeys entries, with duplicates
                // removed.
                sender?.optString("publicKey")?.takeIf { it.isNotBlank() && it != "null" }?.let(::add)
                sender?.optJSONArray("publicKeys")?.let { arr ->
                    for (i in 0 until arr.length()) arr.optString(i).takeIf { it.isNotBlank() && it != "null" }?.let(::add)
                }
            }.distinct(),
            encrypted = E2ee.looksEncrypted(c),
        )
        // Cache the sender's public key.
        sender?.optString("publicKey")?.takeIf { it.isNotBlank() && it != "null" }?.let { E2ee.rememberSender(msg.senderId, it) }
        return msg
    }
}
