/*
 * Covers both sides of the betting feature. The player composables MatkaDrawer, RateCardContent
 * and WithdrawalForm are set directly as the activity's content and checked through callbacks, the
 * clipboard and toasts. The bookie side runs through MainActivity against the PHP bridge stub,
 * with players made through ChatSyncBridge; it covers inbox filters, settling deposits, slips and
 * withdrawals, saving rates, and player flows after OTP sign-in from the chat's attach tiles.
 * until() runs the main looper and advances the Compose clock 500 ms per poll so the screens' poll
 * timers fire, and opening() holds the Store lock so a screen's load cannot end before its first
 * frame.
 */
package com.norneren.chat.matka

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.norneren.chat.Fixtures.newUser
import com.norneren.chat.Fixtures.signIn
import com.norneren.chat.Fixtures.waitFor
import com.norneren.chat.MainActivity
import com.norneren.chat.NorneRenChatApplication
import com.norneren.chat.data.ChatMessage
import com.norneren.chat.data.ChatSyncBridge
import com.norneren.chat.data.WithdrawalConfig
import com.norneren.chat.effectsOnMainThread
import com.norneren.chat.stubs.ChatServer
import com.norneren.chat.stubs.PhpBridge
import com.norneren.chat.stubs.Store
import com.norneren.chat.ui.MatkaDrawer
import com.norneren.chat.ui.MatkaMarket
import com.norneren.chat.ui.RateCardContent
import com.norneren.chat.ui.StagedBetItem
import com.norneren.chat.ui.WithdrawalForm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * The bookie's side from MainActivity against the PHP bridge stand-in (players made through the
 * app's ChatSyncBridge as the player app would); the player's drawer, rate card and withdrawal form
 * (player flavour, which this admin build does not start) driven with data objects and callbacks.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h2400dp")
class MatkaScreensTest {
    companion object {
        @BeforeClass @JvmStatic fun startServer() = ChatServer.ensureStarted()
        /**
         * Suffix counter that keeps player and bookie names unique.
         */
        private var n = 0
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>().effectsOnMainThread()

    /**
     * Ends the application's local session after each test.
     */
    @After fun disconnect() = (rule.activity.application as NorneRenChatApplication).session.expireLocal()

    /** Player screens in place of the app's root. */
    private fun show(content: @Composable () -> Unit) = rule.runOnUiThread { rule.activity.setContent(content = content) }

    /**
     * 3725 seconds left, which the drawer shows as 01:02:05.
     */
    private val kalyan = MatkaMarket(46, "KALYAN", true, true, 3725, 7200, "Running")

    /**
     * Both callbacks default to doing nothing.
     */
    private fun drawer(balance: Double, onSend: (MatkaMarket, String, List<StagedBetItem>) -> Unit = { _, _, _ -> }, onClose: () -> Unit = {}) =
        show { MatkaDrawer(listOf(kalyan), kalyan, balance = balance, onSendSlip = onSend, onClose = onClose) }

    @Test
    fun buildsAndConfirmsASlip() {
        var sent: Triple<MatkaMarket, String, List<StagedBetItem>>? = null
        var closed = false
        drawer(1000.0, { m, s, items -> sent = Triple(m, s, items) }, { closed = true })
        // The prefix matches while the countdown stays between 01:02:00 and 01:02:09.
        rule.onNodeWithText("01:02:0", substring = true).assertExists()
        rule.onNodeWithText("Close").performClick()
        rule.onNodeWithText("CLOSE CLOSES IN:", substring = true).assertExists()
        // Sets 50 as the stake for each bet added next.
        rule.onNodeWithText("+₹50").performClick()
        // Single Ank on digit 5.
        rule.onNodeWithText("5").performClick()
        rule.onNodeWithText("+ ADD TO BET SLIP").performClick()
        rule.onNodeWithText("Jodi").performClick()
        // Jodi 12 with Family adds the eight family jodis.
        rule.onNode(hasSetTextAction() and hasText("Jodi")).performTextInput("12")
        rule.onNodeWithText("Family").performClick()
        rule.onNodeWithText("SpPana").performClick()
        // SpPana 123 is the last bet.
        rule.onNode(hasSetTextAction() and hasText("Pana")).performTextInput("123")
        rule.onNodeWithText("+ ADD TO BET SLIP").performClick()
        // 1 + 8 + 1 = 10 bets, 10 × 50 = 500.
        rule.onNodeWithText("Send Slip • 10 Bets (₹500)").performClick()
        rule.onNodeWithText("KALYAN • CLOSE").assertExists()
        rule.onNodeWithText("Total: ₹500 (10 Bets)").assertExists()
        rule.onNodeWithText("Confirm & Send").performClick()
        val (market, session, items) = sent!!
        assertEquals(46 to "close", market.gameId to session)
        // One Single Ank (1), eight Jodi (2) and one SpPana (3), in the order added.
        assertEquals(listOf(1, 2, 2, 2, 2, 2, 2, 2, 2, 3), items.map { it.subGameId })
        assertEquals(500.0, items.sumOf { it.amount }, 0.0)
        // Sending also closes the drawer.
        assertTrue(closed)
    }

    @Test
    fun slipOverBalanceCannotBeSent() {
        var sent = false
        // A balance of 40 is below the 50 stake.
        drawer(40.0, { _, _, _ -> sent = true })
        rule.onNodeWithText("+₹50").performClick()
        rule.onNodeWithText("7").performClick()
        rule.onNodeWithText("+ ADD TO BET SLIP").performClick()
        rule.onNodeWithText("⚠️ Amount exceeds balance (₹40 available)").assertExists()
        rule.onNodeWithText("Send Slip • 1 Bet (₹50)").performClick()
        // The confirm dialog never opens, so onSend is not called.
        rule.onNodeWithText("Confirm & Send").assertDoesNotExist()
        assertTrue(!sent)
    }

    @Test
    fun rateCardShowsRatesAndCopiesText() {
        var closed = false
        // The card is built from these rates, and the copied text must equal their rateCardText.
        val rates = ChatSyncBridge.defaultGameRates()
        show {
            // onClose is the lambda that sets closed.
            RateCardContent(Color.White, false, Color.Green, LocalContext.current, { closed = true }, Color.Black, Color.Gray, false, rates)
        }
        rule.onNodeWithText("1:100").assertExists()
        rule.onNodeWithText("(10 = ₹6000)").assertExists()
        rule.onNodeWithText("Copy").performClick()
        val clip = ApplicationProvider.getApplicationContext<Context>().getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals(rates.rateCardText, clip.getItemAt(0).text.toString())
        rule.onNodeWithText("Close").performClick()
        assertTrue(closed)
    }

    @Test
    fun withdrawalFormRefusesWhatTheRulesForbid() {
        // The saved bank details prefill the form (the holder Ravi is checked below); 1000 is the
        // minimum, as the first refusal shows.
        val open = WithdrawalConfig(true, "morning", false, true, "10:00 AM - 12:00 PM", "07:00 PM - 08:00 PM", "", "", "", "", 1000, "", "",
            mapOf("account_number" to "1234", "ifsc_code" to "SBIN0001", "account_holder_name" to "Ravi", "bank_name" to "SBI", "phone_number" to "9876543210"))
        // Held as state so the test can close the window after the form is shown.
        var config by mutableStateOf<WithdrawalConfig?>(open)
        show {
            var acc by remember { mutableStateOf("") }; var ifsc by remember { mutableStateOf("") }; var holder by remember { mutableStateOf("") }
            var bank by remember { mutableStateOf("") }; var amount by remember { mutableStateOf("") }; var phone by remember { mutableStateOf("") }
            // The balance is 5000; every field's state is hoisted here and written back by its
            // callback.
            WithdrawalForm(Color.White, false, Color.Black, Color.Gray, LocalContext.current, 5000.0, rememberCoroutineScope(), "tok", {}, {},
                false, {}, Color.Green, config, { config = it }, acc, { acc = it }, ifsc, { ifsc = it }, holder, { holder = it },
                bank, { bank = it }, amount, { amount = it }, phone, { phone = it }, false, {})
        }
        rule.onNodeWithText("Ravi").assertExists()
        // Replaces the amount, submits and returns the newest toast.
        fun submit(amount: String): String {
            rule.onNodeWithText("Amount (₹)").performTextReplacement(amount)
            rule.onNodeWithText("Request Withdrawal").performClick()
            return ShadowToast.getTextOfLatestToast()
        }
        // 500 is under the 1000 minimum.
        assertEquals("Minimum withdrawal is ₹1000", submit("500"))
        // 6000 exceeds the 5000 balance.
        assertEquals("Amount is more than your balance", submit("6000"))
        // With the window closed, the refusal lists both time windows from the config.
        config = open.copy(isWindowOpen = false)
        assertEquals("Withdrawals are open 10:00 AM - 12:00 PM and 07:00 PM - 08:00 PM", submit("2000"))
    }

    // The bookie's side (admin flavour): "Official Bookie" in the chat list opens the player inbox.

    private val bridge = ChatSyncBridge
    /**
     * Token passed to the bridge's admin calls.
     */
    private val admin = "<ADMIN_TOKEN>"

    /**
     * A player's name as registration returned it, mobile number, user id and token.
     */
    private class P(val name: String, val mobile: String, val id: Int, val token: String)

    /** A player registered by mobile number with the OTP the stand-in texted. */
    private fun player(name: String): P {
        /**
         * Ten random digits starting with 9.
         */
        val mobile = "9" + (1..9).map { (0..9).random() }.joinToString("")
        bridge.sendOtp(mobile, "register")
        /**
         * The counter suffix keeps the name unique; the username returned is used for lookups on
         * screen.
         */
        val r = bridge.registerUser(mobile, "$name${++n}", "1234", PhpBridge.lastOtp(mobile)!!)
        return P(r.username!!, mobile, r.userId!!, r.token!!)
    }

    /**
     * History pair: balance first, chat items second.
     */
    private fun P.history() = bridge.getChatHistory(id, token)
    /**
     * A random twelve-digit reference number per deposit.
     */
    private fun P.deposit(amount: Double) = bridge.submitDeposit(token, amount, (1..12).map { (0..9).random() }.joinToString("")).getOrThrow()
    /**
     * One Single Ank bet on digit 5 in the close session of the first market open for close.
     */
    private fun P.slip(amount: Double) = bridge.createBetSlip(bridge.getOpenMarkets().first { it.isCloseAvailable }, "close",
        listOf(StagedBetItem(1, "Single Ank", "5", amount = amount)), id, token).getOrThrow()
    /**
     * Statuses of that type's items, in history order.
     */
    private fun P.status(type: String): List<String?> = history().second.filter { it.type == type }.map(ChatMessage::slipStatus)

    /** Waits, running the main looper and the screens' poll timers. */
    private fun until(cond: () -> Boolean) = rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); rule.mainClock.advanceTimeBy(500); cond() }
    /**
     * Opens a screen whose load waits behind the stand-in's lock until [shown] is drawn, as on a device where the
     * load ends after the first frame.
     */
    private fun opening(shown: String, open: () -> Unit) = synchronized(Store) { open(); rule.waitFor(shown) }
    /** Waits for the button [text], enabled once its screen's load has ended. */
    private fun ready(text: String) = until { rule.onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Counts nodes whose text contains text.
     */
    private fun count(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size
    /**
     * Waits for a match, then taps the first node whose text is exactly text.
     */
    private fun tap(text: String) { until { count(text) > 0 }; rule.onAllNodesWithText(text)[0].performClick() }

    /** Signs in as a new chat user and opens the bookie inbox from the chat list. */
    private fun openInbox() {
        // A new chat user; the bookie entry is in the chat list.
        rule.signIn(newUser("Bookie${++n}").second)
        rule.waitFor("Official Bookie", substring = true)
        rule.onNodeWithText("Official Bookie", substring = true).performClick()
        rule.waitFor("👑 Players")
    }

    @Test fun inboxFiltersOpensMessagesDialsAndConfirms() {
        // Asha ends with an approved 500 deposit and a 100 slip awaiting approval.
        val asha = player("Asha").apply { deposit(500.0) }
        bridge.actionDeposit(admin, asha.history().second.single().betSlipId!!, "approve")
        asha.slip(100.0)
        // Bala's message leaves him with an unread chat.
        val bala = player("Bala").apply { bridge.sendDirectMessage("hello bookie", id, token) }
        // Chitra has no activity at all.
        val chitra = player("Chitra")
        openInbox()
        until { listOf(asha, bala, chitra).all { count(it.name) > 0 } }
        rule.onNodeWithText("⏳ Pending Bets").performClick()
        // The pending filter keeps only Asha.
        until { count(bala.name) == 0 && count(chitra.name) == 0 }
        // Chooses the Confirm button within Asha's entry.
        rule.onNode(hasText("✅ Confirm") and hasAnyAncestor(hasText(asha.name, substring = true))).performClick()
        // 500 − 100 = 400 once confirmed.
        until { asha.history().first == 400.0 }
        rule.onNodeWithText("💬 Unread").performClick()
        // The unread filter keeps Bala alone, in exactly one node.
        until { count(chitra.name) == 0 && count(bala.name) == 1 }
        rule.onNodeWithContentDescription("Call ${bala.name}").performClick()
        // The dial intent is caught by the shadow application instead of starting anything.
        val dial = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL to "tel:${bala.mobile}", dial.action to dial.dataString)
        rule.onNodeWithText(bala.name).performClick()
        rule.waitFor("hello bookie")
        // Opening Bala's chat clears his unread count on the bridge.
        until { bridge.getConversations().first { it.userId == bala.id }.unreadCount == 0 }
        rule.onNode(hasSetTextAction()).performTextInput("your slip is in")
        rule.onNodeWithContentDescription("Send").performClick()
        // The reply reaches Bala's history as a message not his own.
        until { bala.history().second.any { !it.mine && it.content == "your slip is in" } }
        rule.onNodeWithContentDescription("Back").performClick()
        rule.waitFor("👑 Players")
        // System back from the inbox returns to the chat list.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitFor("Official Bookie", substring = true)
        assertEquals(0, count("👑 Players"))
    }

    @Test fun settlesDepositsSlipsAndWithdrawals() {
        // Two pending deposits, of 1000 and 300.
        val dev = player("Dev").apply { deposit(1000.0); deposit(300.0) }
        openInbox()
        tap(dev.name)
        tap("✅ Approve")
        // tap() takes the first Approve, the 1000 deposit, leaving one Approve button.
        until { dev.history().first == 1000.0 && count("✅ Approve") == 1 }
        tap("❌ Reject")
        // The 300 deposit is rejected; statuses follow history order.
        until { dev.status("DEPOSIT") == listOf("approved", "rejected") }
        // Two slips, of 100 and 50.
        dev.slip(100.0); dev.slip(50.0)
        tap("✅ Confirm")
        // Confirming the first takes 100: 1000 − 100 = 900.
        until { dev.history().first == 900.0 && count("✅ Confirm") == 1 }
        tap("❌ Reject")
        tap("↩️ Cancel & Refund")
        // Cancelling the confirmed slip refunds it, and the other is rejected.
        until { dev.status("BET_SLIP") == listOf("cancelled", "rejected") }
        // Back to 1000 after the refund.
        assertEquals(1000.0, dev.history().first, 0.0)
        // The withdrawals below are submitted under this config.
        bridge.updateWithdrawalConfig(admin, "12:00 AM", "11:59 PM", "11:59 PM", "11:59 PM", 100, false, "").getOrThrow()
        // Two UPI withdrawals, of 300 then 200.
        for (a in listOf(300.0, 200.0)) bridge.submitWithdrawal(dev.token, a, "upi", "", "", "", "", "", "dev@upi").getOrThrow()
        tap("✅ Approve")
        // Approving the first takes 300: 1000 − 300 = 700.
        until { dev.history().first == 700.0 && count("✅ Approve") == 1 }
        tap("❌ Reject")
        tap("💸 Payout Done")
        // The first withdrawal ends paid and the second rejected.
        until { dev.status("WITHDRAWAL") == listOf("paid", "rejected") }
        until { ShadowToast.showedToast("✅ Withdrawal marked as Payout Done!") }
    }

    /** Signs [p] in by mobile number with the OTP the stand-in texts, and opens Saved Messages. */
    private fun openChatAsPlayer(p: P) {
        // The earlier OTP is kept so a newly sent one can be told apart.
        val before = PhpBridge.lastOtp(p.mobile)
        rule.waitFor("Continue with mobile number")
        rule.onNodeWithText("Continue with mobile number").performClick()
        rule.onNodeWithText("Mobile number").performTextInput(p.mobile)
        rule.onNodeWithText("Continue").performClick()
        // Waits until the bridge has sent a new OTP.
        until { PhpBridge.lastOtp(p.mobile) != before }
        rule.waitFor("Enter the OTP")
        rule.onNodeWithText("OTP").performTextInput(PhpBridge.lastOtp(p.mobile)!!)
        // Opens Saved Messages from the chat list.
        tap("Saved")
        rule.waitFor("Type a message...")
    }
    /**
     * Opens the attach sheet and taps the tile with this label.
     */
    private fun tile(label: String) { rule.onNodeWithContentDescription("Attach").performClick(); tap(label) }
    /**
     * Types into the field labelled label.
     */
    private fun fill(label: String, text: String) = rule.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)

    /** L151 deposit from the Pay/QR tile, then (approved) L152 a withdrawal from the Withdrawal tile, the wallet synced. */
    @Config(qualifiers = "w320dp-h470dp")
    @Test fun playerDepositsAndWithdrawsFromTheAttachTiles() {
        val raj = player("Raj")
        // The withdrawal later in this test is submitted under this config.
        bridge.updateWithdrawalConfig(admin, "12:00 AM", "11:59 PM", "11:59 PM", "11:59 PM", 100, false, "").getOrThrow()
        openChatAsPlayer(raj)
        opening("💳 Deposit via UPI") { tile("Pay/QR") }
        fill("Amount (₹)", "500"); fill("UTR / reference number", "123456789012")
        // The submit button turns enabled once the screen's load has ended.
        ready("Submit Deposit")
        rule.onNodeWithText("Submit Deposit").performClick()
        // The deposit waits as pending until approved.
        until { raj.status("DEPOSIT") == listOf("pending") }
        // Approved straight through the bridge, so the withdrawal screen sees 500.
        bridge.actionDeposit(admin, raj.history().second.single { it.type == "DEPOSIT" }.betSlipId!!, "approve")
        opening("🏦 Withdraw to Bank") { tile("Withdrawal") }
        // The synced balance reaches the form.
        until { count("Available: ₹500.00") > 0 }
        listOf("Account holder name" to "Raj", "Account number" to "1234567", "IFSC code" to "SBIN0001", "Bank name" to "SBI",
            "Phone number" to raj.mobile, "Amount (₹)" to "200").forEach { (label, text) -> fill(label, text) }
        ready("Request Withdrawal")
        rule.onNodeWithText("Request Withdrawal").performScrollTo().performClick()
        // One withdrawal item appears in the player's history.
        until { raj.status("WITHDRAWAL").size == 1 }
    }

    /** L148: with money in the wallet, a Single Ank slip from the Matka Bet tile's drawer reaches the bookie. */
    @Test fun playerSendsASlipFromTheMatkaBetTile() {
        // Raj gets an approved 500 deposit before the drawer opens.
        val raj = player("Raj").apply { deposit(500.0) }
        bridge.actionDeposit(admin, raj.history().second.single().betSlipId!!, "approve")
        openChatAsPlayer(raj)
        tile("Matka Bet")
        // The countdown shows the drawer has loaded.
        until { count("CLOSES IN:") > 0 }
        tap("+₹50")
        rule.onNodeWithText("5").performClick()
        rule.onNodeWithText("+ ADD TO BET SLIP").performClick()
        // One bet of 50.
        tap("Send Slip • 1 Bet (₹50)")
        tap("Confirm & Send")
        // The slip reaches history and the toast is shown.
        until { raj.status("BET_SLIP").size == 1 && ShadowToast.showedToast("Bet slip sent") }
    }

    // Robolectric's default screen: on the tall one, its dialog of text fields may never get idle (robolectric#8460).
    @Config(qualifiers = "w320dp-h470dp")
    @Test fun savesRatesAndTimingsAndSendsTheRateCard() {
        // Esha's message gives the inbox a chat to open later.
        val esha = player("Esha").apply { bridge.sendDirectMessage("rates?", id, token) }
        // Read first so the toggled value can be checked as its negation.
        val sundayOff = bridge.getWithdrawalConfig()!!.sundayOff
        openInbox()
        opening("Save Rates & Timings") { rule.onNodeWithText("Rates & Timings").performClick() }
        ready("Save Rates & Timings")
        fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))
        field("Jodi").performTextReplacement("95")
        field("Morning open").performTextReplacement("09:00 AM")
        field("Min withdrawal (₹)").performTextReplacement("1500")
        field("Notice").performTextReplacement("No bets on Diwali")
        // The dialog's only toggle flips the Sunday-off setting.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        // Cleared so the wait below sees only the save toast.
        ShadowToast.reset()
        rule.onNodeWithText("Save Rates & Timings").performScrollTo().performClick()
        until { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("✅ Rates & timings saved", ShadowToast.getTextOfLatestToast())
        val c = bridge.getWithdrawalConfig()!!
        // The minimum is stored as a number and compared as text.
        assertEquals(listOf("09:00 AM", "1500", "No bets on Diwali", !sundayOff), listOf(c.morningOpen, c.minWithdrawal.toString(), c.notice, c.sundayOff))
        rule.onNodeWithText("Close").performScrollTo().performClick()
        // Opens Esha's chat from the inbox.
        tap(esha.name)
        opening("Send Rate Card to Chat") { rule.onNodeWithText("👑 Rates").performClick() }
        // The Jodi field showing 95 means the saved rates have loaded.
        val field95 = hasSetTextAction() and hasText("Jodi") and hasText("95")
        until { rule.onAllNodes(field95).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Send Rate Card to Chat").performScrollTo().performClick()
        // The card sent pays 10 × 95 = 950 on Jodi and carries the saved notice.
        until { esha.history().second.any { !it.mine && "JODI 10= 950/-" in it.content && "No bets on Diwali" in it.content } }
    }
}
