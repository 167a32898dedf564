package com.norneren.chat

import android.content.Context
import com.norneren.chat.data.Api
import com.norneren.chat.data.E2ee
import com.norneren.chat.data.OfflineMessageQueue
import com.norneren.chat.data.SavedAccount
import com.norneren.chat.data.User
import io.socket.client.IO
import io.socket.client.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

/**
 * Application-scoped session: the login result (token + user), the shared [Api] client, and the
 * realtime Socket.IO connection used for presence, messages, reactions and call signaling.
 */
class Session(ctx: Context) {
    private val appCtx = ctx.applicationContext
    private val prefs = ctx.getSharedPreferences("tring", Context.MODE_PRIVATE)
    /**
     * Stored only in preferences and read on every access; setting null removes the key, so
     * signedIn() turns false.
     */
    var token: String?
        get() = prefs.getString("token", null)
        set(v) { prefs.edit().putString("token", v).apply() }
    var user: User? = null

    /**
     * The lambda reads token per request, so calls pick up a switched or cleared token without
     * rebuilding the client.
     */
    val api = Api { token }
    /** Outbox for messages sent while offline. */
    val offlineQueue = OfflineMessageQueue(appCtx)

    /** Socket.IO event handlers, keyed by event name. */
    private val jsonHandlers = ConcurrentHashMap<String, CopyOnWriteArrayList<(JSONObject) -> Unit>>()

    /** Reflects the hub's connection state. */
    @Volatile
    var connected: Boolean = !token.isNullOrBlank()
    private val connectionHandlers = CopyOnWriteArrayList<(Boolean) -> Unit>()

    fun signedIn(): Boolean = !token.isNullOrBlank()

    /**
     * Token and user must be set first, because liveAfterAuth returns early while either is null.
     */
    fun save(token: String, user: User) {
        this.token = token
        this.user = user
        E2ee.activateUser(appCtx, user.id)
        upsertAccount(token, user)
        liveAfterAuth()
    }

    // ---------- Saved accounts (multiple logins + quick switch) ----------

    fun accounts(): List<SavedAccount> = loadAccounts()

    /** Mirror the live session back into the saved slot. */
    fun persistCurrent() {
        val t = token ?: return
        val me = user ?: return
        upsertAccount(t, me)
    }

    fun hasAccount(userId: String): Boolean = loadAccounts().any { it.user.id == userId }

    /**
     * Save an extra signed-in account. If it is not the account currently on display, the live
     * session switches to it. If it is the same user, the fresh token/profile is mirrored into
     * the session without switching.
     */
    fun addAccount(token: String, user: User): String? {
        // Upsert before switching, because switchTo looks the account up in the saved list.
        // Returns null on success or a message to show.
        upsertAccount(token, user)
        val cur = this.user
        if (cur?.id == user.id) {
            this.token = token
            this.user = user
            return null
        }
        return switchTo(user.id)
    }

    /** Switch the live session to a previously saved account. */
    fun switchTo(userId: String): String? {
        val acc = loadAccounts().find { it.user.id == userId } ?: return "Account not found on device."
        token = acc.token
        user = acc.user
        E2ee.activateUser(appCtx, acc.user.id)
        liveAfterAuth()
        return null
    }

    /** Forget one account from quick-switch. If it was active, fall back to another saved account. */
    fun removeAccount(userId: String) {
        val remaining = loadAccounts().filter { it.user.id != userId }
        saveAccounts(remaining)
        if (user?.id == userId) {
            val next = remaining.firstOrNull()
            if (next != null) {
                token = next.token
                user = next.user
                E2ee.activateUser(appCtx, next.user.id)
                liveAfterAuth()
            } else {
                logout()
            }
        }
    }

    /** Flip live connectivity without clearing auth (e.g. connectivity loss / reconnect). */
    fun notifyConnection(ok: Boolean) {
        // A socket's disconnect is ignored while the device still reports an internet-capable
        // active network; one after the socket is dropped (log out, expiry) and true always propagate.
        if (!ok && socket != null) {
            val cm = appCtx.getSystemService(Context.CONNECTIVITY_SERVICE) as? android.net.ConnectivityManager
            val caps = cm?.getNetworkCapabilities(cm.activeNetwork)
            if (caps != null && caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)) return
        }
        connected = ok
        // Each listener is isolated, so one that throws does not stop the rest.
        connectionHandlers.forEach { runCatching { it(ok) } }
    }

    /** Drop the live socket and auth locally without touching the saved accounts. */
    fun expireLocal() {
        // Listeners are removed before disconnecting, so no late events reach the handlers during
        // teardown.
        socket?.off()
        socket?.disconnect()
        socket = null
        notifyConnection(false)
        token = null
        user = null
    }

    /** Log out the account on display; returns the saved account switched to, if any. */
    fun logoutCurrent(): User? {
        // Captured before user is cleared; it picks which saved slot to drop.
        val outgoing = user?.id
        socket?.off()
        socket?.disconnect()
        socket = null
        notifyConnection(false)
        token = null
        user = null
        if (outgoing != null) {
            val remaining = loadAccounts().filter { it.user.id != outgoing }
            saveAccounts(remaining)
            // The fallback is the first remaining saved account, in saved order.
            val next = remaining.firstOrNull()
            if (next != null) {
                token = next.token
                user = next.user
                E2ee.activateUser(appCtx, next.user.id)
                liveAfterAuth()
                return next.user
            }
        }
        // Null when nobody was signed in or no other saved account remained.
        return null
    }

    fun logout() {
        logoutCurrent()
    }

    private fun loadAccounts(): List<SavedAccount> {
        // A missing key gives an empty list. Corrupt JSON or any bad entry also empties the whole
        // list, not just that entry.
        val raw = prefs.getString("saved_accounts", null) ?: return emptyList()
        return try {
            val arr = org.json.JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    add(SavedAccount(token = o.getString("token"), user = User.fromJson(o.getJSONObject("user"))))
                }
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun saveAccounts(list: List<SavedAccount>) {
        val arr = org.json.JSONArray()
        list.forEach { a ->
            arr.put(JSONObject().apply {
                put("token", a.token)
                put("user", a.user.toJson())
            })
        }
        // apply() writes to disk later, but the in-memory value updates at once, so an immediate
        // loadAccounts sees it.
        prefs.edit().putString("saved_accounts", arr.toString()).apply()
    }

    private fun upsertAccount(token: String, user: User) {
        val list = loadAccounts().toMutableList()
        // Keyed by user id. An existing slot is replaced in place, keeping its position, and a new
        // one is appended.
        val idx = list.indexOfFirst { it.user.id == user.id }
        val next = SavedAccount(token, user)
        if (idx >= 0) list[idx] = next else list.add(next)
        saveAccounts(list)
    }

    /**
     * (Re)arm realtime after auth: activates E2EE for the current user and connects the hub.
     */
    fun liveAfterAuth() {
        // No-op unless both user and token are present.
        val me = user ?: return
        val t = token ?: return
        E2ee.activateUser(appCtx, me.id)
        android.util.Log.i(
            "NorneRenSession",
            "liveAfterAuth start user=${me.id} tokenLen=${t.length}",
        )
        connectSocket()
    }

    // ---------- Realtime hub ----------

    private val candidateOrigins = listOf("https://chat-server.example", "https://chat-server.example")
        .filter { it.isNotBlank() }
        .distinct()
    /** Index into [candidateOrigins] for the socket origin. */
    private var currentOriginIdx = 0
    /**
     * The modulo keeps any index in range. The fixed origin is used only if the list is empty.
     */
    private fun socketOrigin(): String =
        if (candidateOrigins.isNotEmpty()) candidateOrigins[currentOriginIdx % candidateOrigins.size]
        else "https://chat-server.example"

    /**
     * Opens the realtime hub at [socketOrigin] with the token as Socket.IO auth `{token}`,
     * re-attaches the registered handlers and reports connect/disconnect. A no-op while a socket
     * for this token is open or reconnecting; a failed connect moves on to the next origin.
     */
    fun connectSocket() {
        val t = token ?: return
        if (socket != null && socketToken == t) return
        socket?.off()
        socket?.disconnect()
        val s = IO.socket(socketOrigin(), IO.Options.builder().setAuth(mapOf("token" to t)).build())
        socket = s
        socketToken = t
        s.on(Socket.EVENT_CONNECT) { notifyConnection(true) }
        s.on(Socket.EVENT_DISCONNECT) { notifyConnection(false) }
        s.on(Socket.EVENT_CONNECT_ERROR) {
            if (candidateOrigins.size > 1 && socket === s) { currentOriginIdx++; socketToken = null; connectSocket() }
        }
        rebindHandlers()
        s.connect()
    }

    private var socket: Socket? = null
    /** The token [socket] signed in with. */
    private var socketToken: String? = null

    /**
     * Re-attaches every registered event to a new socket, so handlers added earlier keep working.
     */
    private fun rebindHandlers() {
        if (socket == null) return
        jsonHandlers.keys.forEach { event -> attach(event) }
    }

    private fun attach(event: String) {
        val s = socket ?: return
        // Clearing first keeps one socket listener per event however often attach runs. That
        // listener fans out to all handlers.
        s.off(event)
        s.on(event) { a ->
            val d = a.firstOrNull() as? JSONObject ?: a.firstOrNull()?.let { runCatching { JSONObject(it.toString()) }.getOrNull() }
            if (d != null) jsonHandlers[event]?.forEach { h -> runCatching { h(d) } }
        }
    }

    fun onNewMessage(handler: (JSONObject) -> Unit) = onEvent("message", handler)
    fun onIncomingCall(handler: (JSONObject) -> Unit) = onEvent("call:incoming", handler)
    fun onReaction(handler: (JSONObject) -> Unit) = onEvent("reaction", handler)
    fun onTyping(handler: (conversationId: String, userId: String, isTyping: Boolean) -> Unit) =
        onEvent("typing") { d -> handler(d.optString("conversationId"), d.optString("userId"), d.optBoolean("isTyping")) }

    fun emitTyping(conversationId: String, toUserId: String? = null, isTyping: Boolean = true) {
        // Emits are silently dropped while there is no socket.
        val s = socket ?: return
        s.emit(
            "typing",
            JSONObject().put("conversationId", conversationId).put("isTyping", isTyping)
                .put("fromUserId", user?.id).put("toUserId", toUserId),
        )
    }

    fun emitTypingStop(conversationId: String, toUserId: String? = null) = emitTyping(conversationId, toUserId, false)

    fun emitMessageSent(conversationId: String, toUserId: String?, message: JSONObject) {
        val s = socket ?: return
        s.emit(
            "message:send",
            JSONObject().put("conversationId", conversationId).put("toUserId", toUserId)
                .put("fromUserId", user?.id).put("message", message),
        )
    }

    fun emitRead(conversationId: String) {
        val s = socket ?: return
        s.emit("message:read", JSONObject().put("conversationId", conversationId).put("userId", user?.id))
    }

    fun emitDelivered(messageId: String) {
        val s = socket ?: return
        s.emit("message:delivered", JSONObject().put("messageId", messageId).put("userId", user?.id))
    }

    fun emitCallEnd(toUserId: String?, callId: String) {
        emitCall("call:end", JSONObject().put("toUserId", toUserId).put("callId", callId))
    }

    fun emitCallReject(callId: String, toUserId: String? = null) {
        emitCall("call:reject", JSONObject().put("callId", callId).put("toUserId", toUserId))
    }

    fun emitCall(event: String, payload: JSONObject) {
        socket?.emit(event, payload)
    }

    /** Emit an arbitrary Socket.IO event on the shared hub (e.g. `presence:check`). */
    fun emit(event: String, payload: JSONObject) {
        socket?.emit(event, payload)
    }

    fun onCallEvent(event: String, handler: (JSONObject) -> Unit) {
        onEvent(event, handler)
    }

    fun onEvent(event: String, handler: (JSONObject) -> Unit) {
        // Handlers accumulate and are never removed, so registering the same one twice runs it
        // twice.
        jsonHandlers.computeIfAbsent(event) { CopyOnWriteArrayList() }.add(handler)
        // Without a socket this does nothing, and rebindHandlers attaches the event later.
        attach(event)
    }

    fun onConnection(handler: (Boolean) -> Unit) {
        connectionHandlers.add(handler)
        // Called at once with the current state, on the caller's thread.
        handler(connected)
    }

    /** Ask the server for the presence of [userIds]. */
    fun emitPresenceCheck(userIds: Collection<String>) {
        // Blank and duplicate ids are dropped. Nothing is sent if none remain.
        val clean = userIds.filter { it.isNotBlank() }.distinct()
        if (clean.isEmpty()) return
        val arr = org.json.JSONArray().apply { clean.forEach { put(it) } }
        socket?.emit("presence:check", JSONObject().put("userIds", arr).put("fromUserId", user?.id))
    }
}
