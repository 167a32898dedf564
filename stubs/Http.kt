// Replacement for the app's chat backend (https://chat.example), used by the tests and the start
// command: the HTTP side. One servlet takes every request, finds its handler in ROUTES (Routes.kt)
// and answers JSON, or {"error": "..."} with a non-2xx status as the app's Api expects. Requests to
// the PHP bridge's host go to its stand-in (PhpBridge.kt).
package com.norneren.chat.stubs

import jakarta.servlet.http.HttpServlet
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import org.json.JSONException
import org.json.JSONObject

/** A refused request, answered as {"error": message} with this status. */
class Fail(val status: Int, message: String) : Exception(message)

/** One endpoint. Open routes take no token; the others answer 401 without a valid one. */
class Route(val open: Boolean, val handle: (Call) -> Any)

fun auth(handle: (Call) -> Any) = Route(false, handle)
fun open(handle: (Call) -> Any) = Route(true, handle)

/** One request as a handler sees it: JSON body, query, and the signed-in user. */
class Call(val req: HttpServletRequest, val body: JSONObject) {
    var session: SessionRec? = null

    /** The caller; only auth routes run, and they run only with a valid token. */
    val me: UserRec get() = Store.users.getValue(session!!.userId)

    /** "https://chat.example" as the client addressed this server, for URLs it hands out. */
    val base: String get() = "https://" + (req.getHeader("Host") ?: "chat.example")

    fun str(key: String): String = if (body.isNull(key)) "" else body.optString(key).trim()
    fun need(key: String): String = str(key).ifBlank { throw Fail(400, "$key is required") }
    fun flag(key: String): Boolean = body.optBoolean(key)
    fun query(key: String): String = req.getParameter(key)?.trim().orEmpty()
    fun needQuery(key: String): String = query(key).ifBlank { throw Fail(400, "$key is required") }

    fun signIn() {
        val token = req.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()
        val s = token?.let { Store.sessions[it] } ?: throw Fail(401, "Unauthorized")
        s.lastUsed = now()
        session = s
        me.lastActive = now()
    }
}

class ChatServlet : HttpServlet() {
    override fun service(req: HttpServletRequest, resp: HttpServletResponse) {
        if (!ChatServer.reachable) return resp.sendError(503)
        if (ChatServer.blocked) {
            resp.status = 403
            resp.contentType = "text/html; charset=utf-8"
            return resp.writer.write("<html><body>Access denied in your region</body></html>")
        }
        if (req.serverName.equals(PHP_HOST, ignoreCase = true)) return servePhp(req, resp)
        if (req.method == "GET" && req.requestURI.startsWith(UPLOADS)) return serveUpload(req.requestURI, resp)
        var status = 200
        val out: Any = try {
            val route = ROUTES["${req.method} ${req.requestURI}"] ?: throw Fail(404, "Not found")
            val json = req.contentType.orEmpty().startsWith("application/json")
            val text = if (json) req.reader.readText() else ""
            val body = if (text.isBlank()) JSONObject() else JSONObject(text)
            synchronized(Store) {
                Store.deleteIdle()
                val call = Call(req, body)
                if (!route.open) call.signIn()
                route.handle(call)
            }
        } catch (e: Fail) {
            status = e.status
            JSONObject().put("error", e.message)
        } catch (e: JSONException) {
            status = 400
            JSONObject().put("error", "Invalid JSON")
        } catch (e: RuntimeException) {
            status = 500
            JSONObject().put("error", "Server error: $e")
        }
        resp.status = status
        // Handlers answer JSON, or text (a CSV export) as a String.
        resp.contentType = if (out is String) "text/csv; charset=utf-8" else "application/json; charset=utf-8"
        resp.writer.write(out.toString())
    }
}
