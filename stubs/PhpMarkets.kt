// Replacement for the app's PHP bridge (https://api.backend.example/api), used by the tests and the
// start command: the markets and their betting sessions with countdowns (India time), the game
// rates and rate card, the chart lists, and the app-update check (the chat backend's release).
package com.norneren.chat.stubs

import java.time.Duration
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONObject

val IST: ZoneId = ZoneId.of("Asia/Kolkata")
val CLOCK: DateTimeFormatter = DateTimeFormatter.ofPattern("hh:mm a", Locale.US)

/** A market with its daily open and close result times; starline and gali ones have one time. */
class Market(val id: Int, val name: String, val tab: String, open: String, close: String = open) {
    val open: LocalTime = LocalTime.parse(open, CLOCK)
    val close: LocalTime = LocalTime.parse(close, CLOCK)

    /**
     * The open and close times of the draw taking bets at [t], or null once the day's has closed.
     * A day's draw takes bets from midnight; a close after midnight still belongs to the day before.
     */
    fun draw(t: ZonedDateTime = ZonedDateTime.now(IST)): Pair<ZonedDateTime, ZonedDateTime>? {
        for (day in listOf(t.toLocalDate().minusDays(1), t.toLocalDate())) {
            val closeAt = (if (close >= open) day else day.plusDays(1)).atTime(close).atZone(IST)
            if (t >= day.atStartOfDay(IST) && t < closeAt) return day.atTime(open).atZone(IST) to closeAt
        }
        return null
    }
}

/** The bookie's markets (the stand-in's seed). */
val MARKETS = listOf(
    Market(38, "KARNATAKA DAY", "main", "10:00 AM", "11:00 AM"),
    Market(40, "SRIDEVI DAY", "main", "11:35 AM", "12:35 PM"),
    Market(43, "MILAN DAY", "main", "03:05 PM", "05:05 PM"),
    Market(45, "KALYAN", "main", "04:20 PM", "06:20 PM"),
    Market(48, "RAJDHANI NIGHT", "main", "09:35 PM", "11:45 PM"),
    Market(49, "MAIN BAZAR", "main", "09:40 PM", "12:05 AM"),
    Market(101, "STARLINE 09:00 PM", "starline", "09:00 PM"),
    Market(201, "DISAWAR", "gali", "05:00 AM"),
)

val phpMarketRoutes: Map<String, (PhpCall) -> JSONObject> = mapOf(
    "GET /api/chat_sync.php?action=get_open_markets" to { _ -> ok(JSONObject().put("markets", jsonList(MARKETS.map(::marketJson)))) },
    "GET /ajax/fetch_games.php" to { _ -> ok(jsonList(MARKETS.map(::gameJson))) },
    "GET /api/chat_sync.php?action=get_game_rates" to ::gameRates,
    "POST /api/chat_sync.php?action=update_game_rates" to ::updateRates,
    "GET /api/content.php?action=charts_list" to ::chartsList,
    "GET /api/app_update.php?action=check" to ::appUpdate,
)

private fun marketJson(m: Market): JSONObject {
    val t = ZonedDateTime.now(IST)
    val draw = m.draw(t)
    val openBets = draw != null && t < draw.first
    return JSONObject().put("game_id", m.id).put("name", m.name)
        .put("is_open_available", openBets).put("is_close_available", draw != null)
        .put("open_countdown_seconds", if (openBets) Duration.between(t, draw!!.first).seconds else 0)
        .put("close_countdown_seconds", draw?.let { Duration.between(t, it.second).seconds } ?: 0)
        .put("status_label", if (openBets) "Running" else if (draw != null) "Close Running" else "Closed")
}

/** The same state in fetch_games.php's shape. */
private fun gameJson(m: Market): JSONObject {
    val s = marketJson(m)
    val session = when {
        s.getBoolean("is_open_available") -> "both"
        s.getBoolean("is_close_available") -> "close"
        else -> "closed"
    }
    return JSONObject().put("id", m.id).put("name", m.name).put("display_name", m.name).put("session", session)
        .put("is_market_open", session != "closed").put("session_label", s.getString("status_label"))
}

private val RATE_NAMES = mapOf("ank" to "ANK", "jodi" to "JODI", "sp" to "S.P.", "dp" to "D.P.", "tp" to "T.P.")

private fun gameRates(c: PhpCall): JSONObject {
    val payouts = PhpBridge.rates.mapValues { (it.value * 10).toInt() }
    return ok(JSONObject().put("rates", JSONObject(PhpBridge.rates)).put("payouts_for_10", JSONObject(payouts))
        .put("rate_card_text", "*RATE CARD*\n" + payouts.map { (k, v) -> "*${RATE_NAMES[k]} 10 = $v/-*" }.joinToString("\n")))
}

private fun updateRates(c: PhpCall): JSONObject {
    c.admin()
    val rates = PhpBridge.rates.keys.associateWith { c.num(it) }
    if (rates.values.any { it <= 0 }) throw Fail(400, "Rates must be more than 0")
    PhpBridge.rates.putAll(rates)
    return ok(message = "Rates updated")
}

private fun chartsList(c: PhpCall): JSONObject {
    val tab = c.str("tab").ifBlank { "main" }
    return ok(JSONObject().put("games", jsonList(MARKETS.filter { it.tab == tab }.map { m ->
        val times = listOf(m.open, m.close).distinct().joinToString(" – ") { it.format(CLOCK) }
        JSONObject().put("id", m.id).put("name", m.name).put("type", tab).put("subtitle", times)
    })))
}

/** Compares the caller's version with the chat backend's latest release, if any. */
private fun appUpdate(c: PhpCall): JSONObject {
    val asked = c.need("version_code").toIntOrNull() ?: throw Fail(400, "version_code must be a number")
    val r = Store.release ?: JSONObject()
    val latest = r.optInt("latestVersionCode", asked)
    return ok(JSONObject().put("client_version_code", asked).put("latest_version_code", latest)
        .put("latest_version_name", r.opt("latestVersionName")).put("update_available", latest > asked)
        .put("force_update", latest > asked && r.optBoolean("forceUpdate")).put("apk_url", r.opt("apkUrl"))
        .put("notes", r.opt("notes")).put("title", r.opt("title")))
}
