package com.norneren.chat.matka

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.norneren.chat.data.AdminConversation
import com.norneren.chat.data.AdminPendingSlip
import com.norneren.chat.data.ChatSyncBridge
import com.norneren.chat.data.WithdrawalConfig
import com.norneren.chat.ui.AdminInboxList
import com.norneren.chat.ui.AdminRatesCardContent
import com.norneren.chat.ui.InboxFilter
import com.norneren.chat.ui.MatkaDrawer
import com.norneren.chat.ui.MatkaMarket
import com.norneren.chat.ui.RateCardContent
import com.norneren.chat.ui.StagedBetItem
import com.norneren.chat.ui.WithdrawalForm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The betting screens driven with data objects and callbacks (no backend). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h2400dp")
class MatkaScreensTest {
    @get:Rule val rule = createComposeRule()
    private val kalyan = MatkaMarket(46, "KALYAN", true, true, 3725, 7200, "Running")

    private fun drawer(balance: Double, onSend: (MatkaMarket, String, List<StagedBetItem>) -> Unit = { _, _, _ -> }, onClose: () -> Unit = {}) =
        rule.setContent { MatkaDrawer(listOf(kalyan), kalyan, balance = balance, onSendSlip = onSend, onClose = onClose) }

    @Test
    fun buildsAndConfirmsASlip() {
        var sent: Triple<MatkaMarket, String, List<StagedBetItem>>? = null
        var closed = false
        drawer(1000.0, { m, s, items -> sent = Triple(m, s, items) }, { closed = true })
        rule.onNodeWithText("01:02:0", substring = true).assertExists()
        rule.onNodeWithText("Close").performClick()
        rule.onNodeWithText("CLOSE CLOSES IN:", substring = true).assertExists()
        rule.onNodeWithText("+₹50").performClick()
        rule.onNodeWithText("5").performClick()
        rule.onNodeWithText("+ ADD TO BET SLIP").performClick()
        rule.onNodeWithText("Jodi").performClick()
        rule.onNode(hasSetTextAction() and hasText("Jodi")).performTextInput("12")
        rule.onNodeWithText("Family").performClick()
        rule.onNodeWithText("SpPana").performClick()
        rule.onNode(hasSetTextAction() and hasText("Pana")).performTextInput("123")
        rule.onNodeWithText("+ ADD TO BET SLIP").performClick()
        rule.onNodeWithText("Send Slip • 10 Bets (₹500)").performClick()
        rule.onNodeWithText("KALYAN • CLOSE").assertExists()
        rule.onNodeWithText("Total: ₹500 (10 Bets)").assertExists()
        rule.onNodeWithText("Confirm & Send").performClick()
        val (market, session, items) = sent!!
        assertEquals(46 to "close", market.gameId to session)
        assertEquals(listOf(1, 2, 2, 2, 2, 2, 2, 2, 2, 3), items.map { it.subGameId })
        assertEquals(500.0, items.sumOf { it.amount }, 0.0)
        assertTrue(closed)
    }

    @Test
    fun slipOverBalanceCannotBeSent() {
        var sent = false
        drawer(40.0, { _, _, _ -> sent = true })
        rule.onNodeWithText("+₹50").performClick()
        rule.onNodeWithText("7").performClick()
        rule.onNodeWithText("+ ADD TO BET SLIP").performClick()
        rule.onNodeWithText("⚠️ Amount exceeds balance (₹40 available)").assertExists()
        rule.onNodeWithText("Send Slip • 1 Bet (₹50)").performClick()
        rule.onNodeWithText("Confirm & Send").assertDoesNotExist()
        assertTrue(!sent)
    }

    @Test
    fun rateCardShowsRatesAndCopiesText() {
        var closed = false
        val rates = ChatSyncBridge.defaultGameRates()
        rule.setContent {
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
    fun ratesManagerSendsEditedRateCardToChat() {
        var sent = ""
        rule.setContent {
            val s = remember { listOf("10", "100", "140", "240", "600", "10:00 AM", "12:00 PM", "07:00 PM", "08:00 PM", "1000", "SUNDAY OFF").map { mutableStateOf(it) } }
            AdminRatesCardContent(
                Color.Green, Color.Black, false, Color.White, Color.Gray, {}, remember { mutableStateOf(false) },
                s[0], s[1], s[2], s[3], s[4], s[5], s[6], s[7], s[8], s[9], remember { mutableStateOf(true) }, s[10], rememberCoroutineScope(), "tok", LocalContext.current,
                { sent = it }, remember { mutableStateOf(false) }
            )
        }
        rule.onNodeWithText("100").performTextReplacement("9x0")
        rule.onNodeWithText("Send Rate Card to Chat").performClick()
        assertTrue(sent, "JODI 10= 900/-" in sent && "SUNDAY OFF" in sent)
    }

    @Test
    fun withdrawalFormRefusesWhatTheRulesForbid() {
        val open = WithdrawalConfig(true, "morning", false, true, "10:00 AM - 12:00 PM", "07:00 PM - 08:00 PM", "", "", "", "", 1000, "", "",
            mapOf("account_number" to "1234", "ifsc_code" to "SBIN0001", "account_holder_name" to "Ravi", "bank_name" to "SBI", "phone_number" to "9876543210"))
        var config by mutableStateOf<WithdrawalConfig?>(open)
        rule.setContent {
            var acc by remember { mutableStateOf("") }; var ifsc by remember { mutableStateOf("") }; var holder by remember { mutableStateOf("") }
            var bank by remember { mutableStateOf("") }; var amount by remember { mutableStateOf("") }; var phone by remember { mutableStateOf("") }
            WithdrawalForm(Color.White, false, Color.Black, Color.Gray, LocalContext.current, 5000.0, rememberCoroutineScope(), "tok", {}, {},
                false, {}, Color.Green, config, { config = it }, acc, { acc = it }, ifsc, { ifsc = it }, holder, { holder = it },
                bank, { bank = it }, amount, { amount = it }, phone, { phone = it }, false, {})
        }
        rule.onNodeWithText("Ravi").assertExists()
        fun submit(amount: String): String {
            rule.onNodeWithText("Amount (₹)").performTextReplacement(amount)
            rule.onNodeWithText("Request Withdrawal").performClick()
            return ShadowToast.getTextOfLatestToast()
        }
        assertEquals("Minimum withdrawal is ₹1000", submit("500"))
        assertEquals("Amount is more than your balance", submit("6000"))
        config = open.copy(isWindowOpen = false)
        assertEquals("Withdrawals are open 10:00 AM - 12:00 PM and 07:00 PM - 08:00 PM", submit("2000"))
    }

    @Test
    fun inboxFiltersOpensDialsAndConfirms() {
        val slip = AdminPendingSlip(9, "S-9", "Jodi 12 ₹50", 50.0, "KALYAN")
        val list = listOf(
            AdminConversation(1, "Asha", "900001", 100.0, 0, 1, "slip", "10:00", "bet_slip", slip),
            AdminConversation(2, "Bala", "900002", 0.0, 3, 0, "hello", "10:05"),
            AdminConversation(3, "Chitra", "", 0.0, 0, 0, "ok", "09:00")
        )
        var opened: AdminConversation? = null
        var confirmed: AdminPendingSlip? = null
        rule.setContent {
            AdminInboxList(remember { mutableStateOf(list) }, remember { mutableStateOf(InboxFilter.ALL) }, null,
                { opened = it }, { _, s -> confirmed = s }, { _, _ -> })
        }
        rule.onNodeWithText("All (3)").assertExists()
        listOf("Asha", "Bala", "Chitra").forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithText("⏳ Pending Bets").performClick()
        rule.onNodeWithText("Bala").assertDoesNotExist()
        rule.onNodeWithText("✅ Confirm").performClick()
        assertEquals(slip, confirmed)
        rule.onNodeWithText("💬 Unread").performClick()
        rule.onAllNodesWithText("Asha").assertCountEquals(0)
        rule.onNodeWithText("Bala").performClick()
        assertEquals(2, opened?.userId)
        rule.onNodeWithContentDescription("Call Bala").performClick()
        val dial = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL to "tel:900002", dial.action to dial.dataString)
    }
}
