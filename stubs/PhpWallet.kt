// Replacement for the app's PHP bridge (https://api.backend.example/api), used by the tests and the
// start command: the wallet's money in and out. Deposits by UPI (the bookie's approval credits the
// wallet) and withdrawals within the bookie's time windows (approval takes the amount from the
// wallet, then the bookie marks the payout done), with the bookie's settings for both.
package com.norneren.chat.stubs

import java.net.URLEncoder
import java.time.DayOfWeek
import java.time.LocalTime
import java.time.ZonedDateTime
import java.time.format.DateTimeParseException
import org.json.JSONObject

val phpWalletRoutes: Map<String, (PhpCall) -> JSONObject> = mapOf(
    "GET /api/chat_sync.php?action=get_payment_config" to ::paymentConfig,
    "POST /api/chat_sync.php?action=submit_deposit" to ::submitDeposit,
    "POST /api/chat_sync.php?action=action_deposit" to ::actionDeposit,
    "GET /api/chat_sync.php?action=get_withdrawal_config" to ::withdrawalConfig,
    "POST /api/chat_sync.php?action=submit_withdrawal" to ::submitWithdrawal,
    "POST /api/chat_sync.php?action=action_withdrawal" to ::actionWithdrawal,
    "POST /api/chat_sync.php?action=update_withdrawal_config" to ::updateWithdrawalConfig,
)

private fun paymentConfig(c: PhpCall): JSONObject {
    val uri = "upi://pay?pa=${PhpSeed.UPI_ID}&pn=" + URLEncoder.encode(PhpSeed.UPI_NAME, "UTF-8").replace("+", "%20") + "&cu=INR"
    return ok(JSONObject().put("upi_id", PhpSeed.UPI_ID).put("upi_name", PhpSeed.UPI_NAME).put("upi_uri", uri)
        .put("qr_url", "").put("min_deposit", PhpSeed.MIN_DEPOSIT))
}

private fun submitDeposit(c: PhpCall): JSONObject {
    val p = c.player()
    val amount = c.num("amount")
    if (amount < PhpSeed.MIN_DEPOSIT) throw Fail(400, "The minimum deposit is ₹${PhpSeed.MIN_DEPOSIT}")
    val utr = c.need("utr_number")
    if (!Regex("\\d{12}").matches(utr)) throw Fail(400, "Enter the 12-digit UTR number of your payment")
    if (PhpBridge.tickets.values.any { it.kind == "deposit" && it.ref == utr }) throw Fail(409, "This UTR was already submitted")
    ticket(p, "deposit", amount, "Deposit ₹${money(amount)} · UTR $utr").ref = utr
    return ok(message = "Deposit submitted; the wallet is credited once the bookie approves it")
}

private fun actionDeposit(c: PhpCall): JSONObject {
    val (t, p) = c.ticket("deposit_id", "deposit")
    when (c.str("action")) {
        "approve" -> t.step("pending", "approved") { p.pay(t.amount, t) }
        "reject" -> t.step("pending", "rejected")
        else -> throw Fail(400, "action must be approve or reject")
    }
    return ok(message = "Deposit ${t.status}")
}

private fun clock(key: String): LocalTime = LocalTime.parse(PhpBridge.withdrawal.getString(key), CLOCK)

/** "morning" or "evening" while that window is open (IST), else null; none on Sundays when off. */
private fun activeWindow(): String? {
    val t = ZonedDateTime.now(IST)
    if (t.dayOfWeek == DayOfWeek.SUNDAY && PhpBridge.withdrawal.getBoolean("sunday_off")) return null
    val time = t.toLocalTime()
    return listOf("morning", "evening").firstOrNull { time >= clock("${it}_open") && time < clock("${it}_close") }
}

private fun window(part: String) = PhpBridge.withdrawal.let { it.getString("${part}_open") + " - " + it.getString("${part}_close") }

private fun ruleText() = "Withdrawals: ${window("morning")} and ${window("evening")}, from ₹${PhpBridge.withdrawal.getInt("min_withdrawal")}" +
    if (PhpBridge.withdrawal.getBoolean("sunday_off")) ", not on Sundays." else "."

private fun withdrawalConfig(c: PhpCall): JSONObject {
    val active = activeWindow()
    return ok(JSONObject(PhpBridge.withdrawal.toString()).put("is_window_open", active != null).put("active_window", active)
        .put("is_sunday", ZonedDateTime.now(IST).dayOfWeek == DayOfWeek.SUNDAY)
        .put("morning_window", window("morning")).put("evening_window", window("evening")).put("rule_text", ruleText())
        .put("saved_bank_details", c.tokenPlayer()?.bank))
}

private fun submitWithdrawal(c: PhpCall): JSONObject {
    val p = c.player()
    val amount = c.num("amount")
    if (activeWindow() == null) throw Fail(400, ruleText())
    if (amount < PhpBridge.withdrawal.getInt("min_withdrawal")) throw Fail(400, ruleText())
    if (amount > p.balance) throw Fail(400, "Insufficient balance: ₹${money(p.balance)}")
    val to = when (c.need("mode")) {
        "upi" -> "UPI " + c.need("upi_id")
        "bank" -> {
            p.bank = JSONObject().put("account_number", c.need("account_number")).put("ifsc_code", c.need("ifsc_code"))
                .put("account_holder_name", c.need("account_holder_name")).put("bank_name", c.str("bank_name"))
                .put("phone_number", c.str("phone_number"))
            "A/C ****" + c.str("account_number").takeLast(4) + " · " + c.str("ifsc_code")
        }
        else -> throw Fail(400, "mode must be bank or upi")
    }
    ticket(p, "withdrawal", amount, "Withdrawal ₹${money(amount)} to $to")
    return ok(message = "Withdrawal request sent to the bookie")
}

/** approve takes the amount from the wallet; payout_done follows once the money is sent. */
private fun actionWithdrawal(c: PhpCall): JSONObject {
    val (t, p) = c.ticket("withdraw_id", "withdrawal")
    when (c.str("action")) {
        "approve" -> t.step("pending", "approved") { p.pay(-t.amount, t) }
        "reject" -> t.step("pending", "rejected")
        "payout_done" -> t.step("approved", "paid")
        else -> throw Fail(400, "action must be approve, reject or payout_done")
    }
    return ok(message = "Withdrawal ${t.status}")
}

private fun updateWithdrawalConfig(c: PhpCall): JSONObject {
    c.admin()
    val times = listOf("morning_open", "morning_close", "evening_open", "evening_close").associateWith { c.need(it) }
    try {
        times.values.forEach { LocalTime.parse(it, CLOCK) }
    } catch (e: DateTimeParseException) {
        throw Fail(400, "Times look like 10:00 AM")
    }
    val min = c.num("min_withdrawal").toInt()
    if (min <= 0) throw Fail(400, "min_withdrawal must be more than 0")
    times.forEach { (k, v) -> PhpBridge.withdrawal.put(k, v) }
    PhpBridge.withdrawal.put("min_withdrawal", min).put("sunday_off", c.str("sunday_off") == "1").put("notice", c.str("notice"))
    return ok(message = "Withdrawal settings saved")
}
