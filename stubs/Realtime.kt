// Replacement for the app's chat backend, used by the tests and the start command: the realtime hub
// (https://chat-server.example/socket.io/, Session's socket origin) on io.socket's Socket.IO server
// over the long-polling transport; the websocket upgrade the handshake offers fails and the client
// stays on polling. A socket signs in with its session token (connect auth {token}); the hub relays
// what the app emits to the users it names and pushes what the REST side creates (push()).
package com.norneren.chat.stubs

import kotlin.concurrent.fixedRateTimer
import io.socket.engineio.server.EngineIoServer
import io.socket.engineio.server.EngineIoServerOptions
import io.socket.socketio.server.SocketIoServer
import io.socket.socketio.server.SocketIoSocket
import jakarta.servlet.http.HttpServlet
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import java.util.concurrent.Executors
import org.json.JSONObject

object Realtime {
    private val engine = EngineIoServer(EngineIoServerOptions.newFromDefault().apply {
        scheduledExecutorService = Executors.newSingleThreadScheduledExecutor { Thread(it, "chat-stub-eio").apply { isDaemon = true } }
    })
    private val hub = SocketIoServer(engine).namespace("/")
    /** Open sockets by user id. */
    private val open = HashMap<String, MutableSet<SocketIoSocket>>()
    /** Events the app emits that the hub passes on to the users they name. */
    private val relayed = setOf("typing", "message:send", "message:read", "message:delivered")

    /**
     * False while the hub is unreachable, as when the network is gone: open connections are closed
     * and new ones refused until it is true again. Kept JVM-wide (a system property), so it reaches the
     * serving copy whichever Robolectric sandbox sets it.
     */
    var reachable: Boolean
        get() = System.getProperty("stubs.hub.unreachable") == null
        set(v) { if (v) System.clearProperty("stubs.hub.unreachable") else System.setProperty("stubs.hub.unreachable", "true") }

    init {
        hub.on("connection") { args ->
            val socket = args[0] as SocketIoSocket
            val token = (socket.connectData as? JSONObject)?.optString("token").orEmpty()
            synchronized(Store) {
                val me = Store.sessions[token]?.userId ?: return@on socket.disconnect(true)
                socket.joinRoom(me)
                if (open.getOrPut(me) { LinkedHashSet() }.run { add(socket); size == 1 }) presenceChanged(me)
                socket.on("disconnect") { synchronized(Store) { if (open[me]?.run { remove(socket); isEmpty() } == true) { open.remove(me); presenceChanged(me) } } }
                socket.registerAllEventListener { event, data -> synchronized(Store) { onEvent(socket, me, event, data.firstOrNull() as? JSONObject ?: JSONObject()) } }
            }
        }
    }

    fun handle(req: HttpServletRequest, resp: HttpServletResponse) = if (reachable) engine.handleRequest(req, resp) else resp.sendError(503)

    // Closes the open connections once the hub is cut off, whichever sandbox's copy cut it.
    private val watcher = fixedRateTimer("hub-reachable", daemon = true, period = 200) {
        if (!reachable) synchronized(Store) { open.values.flatten() }.forEach { it.client.connection.close() }
    }

    /**
     * Pushes go out in order on their own thread: callers hold the Store lock, and engine.io's polling
     * threads take a socket's lock before asking for Store, so sending under Store could deadlock.
     */
    private val sender = Executors.newSingleThreadExecutor { Thread(it, "chat-stub-push").apply { isDaemon = true } }

    /** Sends [event] with [data] to every open socket of each of [userIds]. */
    fun push(userIds: Iterable<String>, event: String, data: JSONObject) {
        val ids = userIds.toList()
        sender.execute { ids.forEach { hub.broadcast(it, event, data) } }
    }

    /** Sends [event] to the members of [conv] other than [from]. */
    fun pushToOthers(conv: Conv, from: String, event: String, data: JSONObject) = push(conv.members.keys - from, event, data)

    private fun presence(userId: String) = JSONObject().put("userId", userId).put("online", open.containsKey(userId))
        .put("lastSeen", Store.users[userId]?.let { userJson(it).opt("lastSeen") })

    /** Tells the users who share a chat with [userId] that it came online or went offline. */
    private fun presenceChanged(userId: String) {
        val peers = Store.conversations.values.filter { userId in it.members }.flatMap { it.members.keys }.toSet() - userId
        push(peers, "presence", presence(userId))
    }

    private fun JSONObject.str(key: String) = if (isNull(key)) "" else optString(key)

    private fun onEvent(socket: SocketIoSocket, me: String, event: String, d: JSONObject) {
        if (event == "presence:check") {
            val ids = d.optJSONArray("userIds") ?: return
            for (i in 0 until ids.length()) socket.send("presence", presence(ids.optString(i)))
            return
        }
        if (event !in relayed && !event.startsWith("call:")) return
        d.put("userId", me).put("fromUserId", me)
        val conv = Store.conversations[d.str("conversationId")]?.takeIf { me in it.members }
        val to = when {
            d.str("toUserId").isNotEmpty() -> listOf(d.str("toUserId"))
            conv != null -> conv.members.keys - me
            else -> listOfNotNull(Store.messages[d.str("messageId")]?.senderId?.takeIf { it != me })
        }
        push(to, event, d)
    }
}

/** The hub's HTTP side: engine.io's long-polling requests. */
class SocketIoServlet : HttpServlet() {
    override fun service(req: HttpServletRequest, resp: HttpServletResponse) = Realtime.handle(req, resp)
}
