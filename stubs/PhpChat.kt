// Replacement for the app's PHP bridge (https://api.backend.example/api), used by the tests and the
// start command: each player's chat with the bookie (history with the wallet balance, messages,
// the bookie's inbox, read state), bet slips (the bookie's confirm takes the stake from the
// wallet, cancel refunds it) and the player's name.
package com.norneren.chat.stubs

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

class PhpMsg(val id: Int, val userId: Int, val fromAdmin: Boolean, val type: String, val content: String, val sentAt: Instant) {
    /** The ticket (slip, deposit or withdrawal) it carries. */
    var ticketId: Int? = null
    var delivered = false
    var read = false
}

/** A bet slip, deposit or withdrawal waiting for, or past, the bookie's decision. */
class Ticket(val id: Int, val kind: String, val userId: Int, val amount: Double, val summary: String) {
    /** pending, then confirmed / rejected / cancelled (slips) or approved / rejected / paid. */
    var status = "pending"
    /** The wallet after the bookie's decision moved money. */
    var balanceAfter: Double? = null
    /** A slip's market, a deposit's UTR. */
    var ref = ""
}

val phpChatRoutes: Map<String, (PhpCall) -> JSONObject> = mapOf(
    "GET /api/chat_sync.php?action=get_chat_history" to ::chatHistory,
    "POST /api/chat_sync.php?action=send_message" to ::sendMessage,
    "GET /api/chat_sync.php?action=get_conversations" to ::conversations,
    "GET /api/chat_sync.php?action=mark_read" to ::markRead,
    "POST /api/chat_sync.php?action=create_bet_slip" to ::createBetSlip,
    "POST /api/chat_sync.php?action=action_bet_slip" to ::actionBetSlip,
    "POST /api/chat_sync.php?action=update_profile" to ::updateName,
)

/** ₹ amounts as the bookie writes them: 500, or 99.50. */
fun money(a: Double): String = if (a % 1.0 == 0.0) a.toLong().toString() else "%.2f".format(a)

fun post(p: Player, fromAdmin: Boolean, type: String, content: String): PhpMsg =
    PhpMsg(PhpBridge.nextId(), p.id, fromAdmin, type, content, now()).also { PhpBridge.messages.add(it) }

/** A new pending ticket, posted in the player's chat as a message of its kind. */
fun ticket(p: Player, kind: String, amount: Double, summary: String): Ticket {
    val t = Ticket(PhpBridge.nextId(), kind, p.id, amount, summary)
    PhpBridge.tickets[t.id] = t
    post(p, false, kind, summary).ticketId = t.id
    return t
}

/** The bookie's ticket of [kind] named by the field [key], with its player. */
fun PhpCall.ticket(key: String, kind: String): Pair<Ticket, Player> {
    admin()
    val t = PhpBridge.tickets[str(key).toIntOrNull()]?.takeIf { it.kind == kind } ?: throw Fail(404, "Not found")
    return t to PhpBridge.players.getValue(t.userId)
}

/** Moves the ticket on from [from] after [move], which may refuse. */
fun Ticket.step(from: String, to: String, move: () -> Unit = {}) {
    if (status != from) throw Fail(409, "This is already $status")
    move()
    status = to
}

/** Adds [delta] to the wallet (refusing to go below zero) and notes the result on [t]. */
fun Player.pay(delta: Double, t: Ticket) {
    if (balance + delta < 0) throw Fail(400, "Insufficient balance: ₹${money(balance)}")
    balance += delta
    t.balanceAfter = balance
}

private fun chatOf(p: Player) = PhpBridge.messages.filter { it.userId == p.id }

/** Reading counts: the player reads the bookie's messages; the bookie's fetch delivers the player's. */
private fun chatHistory(c: PhpCall): JSONObject {
    val p = c.player()
    val list = chatOf(p)
    list.filter { it.fromAdmin != c.isAdmin }.forEach { it.delivered = true; if (!c.isAdmin) it.read = true }
    val rows = list.map { m ->
        val t = m.ticketId?.let { PhpBridge.tickets[it] }
        JSONObject().put("id", m.id).put("sender_type", if (m.fromAdmin) "admin" else "user").put("message_type", m.type)
            .put("content", m.content).put("slip_status", t?.status).put("bet_slip_id", m.ticketId)
            .put("safe_balance_after", t?.balanceAfter?.let(::money))
            .put("delivery_status", if (m.read) "read" else if (m.delivered) "delivered" else "sent").put("sent_at", m.sentAt.toString())
    }
    return ok(JSONObject().put("wallet_balance", p.balance).put("support_phone", PhpSeed.SUPPORT_PHONE)
        .put("username", p.name).put("messages", jsonList(rows)))
}

private fun sendMessage(c: PhpCall): JSONObject {
    val m = post(c.player(), c.isAdmin, "text", c.need("content"))
    return ok(JSONObject().put("message_id", m.id).put("sent_at", m.sentAt.toString()), "Sent")
}

/** The bookie's inbox: every player, latest chat first. */
private fun conversations(c: PhpCall): JSONObject {
    c.admin()
    val rows = PhpBridge.players.values.sortedByDescending { p -> chatOf(p).lastOrNull()?.sentAt ?: Instant.EPOCH }.map { p ->
        val chat = chatOf(p)
        val last = chat.lastOrNull()
        val pending = PhpBridge.tickets.values.filter { it.userId == p.id && it.kind == "bet_slip" && it.status == "pending" }
        JSONObject().put("user_id", p.id).put("username", p.name).put("mobile_number", p.mobile).put("wallet_balance", p.balance)
            .put("unread_count", chat.count { !it.fromAdmin && !it.read }).put("pending_slips_count", pending.size)
            .put("last_message", last?.content.orEmpty()).put("last_message_time", last?.sentAt?.toString().orEmpty())
            .put("last_message_type", last?.type ?: "text")
            .put("latest_pending_slip", pending.lastOrNull()?.let {
                JSONObject().put("id", it.id).put("slip_number", "#${it.id}").put("summary", it.summary)
                    .put("total_amount", it.amount).put("game_title", it.ref)
            })
    }
    return ok(JSONObject().put("conversations", jsonList(rows)))
}

private fun markRead(c: PhpCall): JSONObject {
    c.admin()
    chatOf(c.player()).filter { !it.fromAdmin }.forEach { it.delivered = true; it.read = true }
    return ok()
}

private val GAMES = mapOf(1 to "Single Ank", 2 to "Jodi", 3 to "SP", 4 to "DP", 5 to "TP")

/** Ank is one digit, jodi two; SP, DP and TP are three digits with 3, 2 and 1 different digits. */
private fun validNumber(game: Int, n: String) = when (game) {
    1 -> Regex("\\d").matches(n)
    2 -> Regex("\\d{2}").matches(n)
    else -> Regex("\\d{3}").matches(n) && n.toSet().size == 6 - game
}

private fun createBetSlip(c: PhpCall): JSONObject {
    val p = c.player()
    val market = MARKETS.firstOrNull { it.id == c.str("game_id").toIntOrNull() } ?: throw Fail(404, "Market not found")
    val session = c.need("session")
    val draw = market.draw()
    val open = when (session) {
        "open" -> draw != null && now().isBefore(draw.first.toInstant())
        "close" -> draw != null
        else -> throw Fail(400, "session must be open or close")
    }
    if (!open) throw Fail(400, "${market.name} is closed for the $session session")
    val items = JSONArray(c.need("items"))
    if (items.length() == 0) throw Fail(400, "Add at least one bet")
    var total = 0.0
    val lines = (0 until items.length()).map { i ->
        val item = items.getJSONObject(i)
        val game = item.optInt("sub_game_id")
        val name = GAMES[game] ?: throw Fail(400, "Unknown game $game")
        val number = item.optString("number")
        val amount = item.optDouble("amount", 0.0)
        if (!validNumber(game, number)) throw Fail(400, "$number is not a valid $name")
        if (!(amount > 0)) throw Fail(400, "Enter an amount for $name $number")
        total += amount
        "$name $number" + item.optString("digit2").let { if (it.isBlank()) "" else "-$it" } + " × ₹${money(amount)}"
    }
    if (total > p.balance) throw Fail(400, "Insufficient balance: ₹${money(p.balance)}")
    val summary = "${market.name} (${session.uppercase()})\n" + lines.joinToString("\n") + "\nTotal: ₹${money(total)}"
    val t = ticket(p, "bet_slip", total, summary).apply { ref = market.name }
    return ok(JSONObject().put("slip_id", t.id).put("summary", summary), "Slip sent to the bookie")
}

/** confirm takes the stake, reject leaves the wallet, cancel (of a confirmed slip) refunds it. */
private fun actionBetSlip(c: PhpCall): JSONObject {
    val (t, p) = c.ticket("slip_id", "bet_slip")
    when (c.str("decision").ifBlank { c.str("action") }) {
        "confirm" -> t.step("pending", "confirmed") { p.pay(-t.amount, t) }
        "reject" -> t.step("pending", "rejected")
        "cancel" -> t.step("confirmed", "cancelled") { p.pay(t.amount, t) }
        else -> throw Fail(400, "action must be confirm, reject or cancel")
    }
    return ok(message = "Slip ${t.status}")
}

private fun updateName(c: PhpCall): JSONObject {
    val p = c.player()
    p.name = c.need("name")
    Store.users[p.id.toString()]?.fullName = p.name
    return ok(JSONObject().put("username", p.name), "Name updated")
}
