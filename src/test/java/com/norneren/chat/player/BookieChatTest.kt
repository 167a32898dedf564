package com.norneren.chat.player

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.norneren.chat.Fixtures.waitFor
import com.norneren.chat.MainActivity
import com.norneren.chat.NorneRenChatApplication
import com.norneren.chat.data.ChatSyncBridge
import com.norneren.chat.effectsOnMainThread
import com.norneren.chat.stubs.ChatServer
import com.norneren.chat.stubs.PhpBridge
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The player flavour (-Dapp.role=player) from MainActivity against the PHP bridge stand-in: a player signed in by
 * mobile number in the pinned chat with the bookie, who reads what reaches him through the stand-in's inbox data.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h2400dp")
class BookieChatTest {
    companion object {
        @BeforeClass @JvmStatic fun startServer() = ChatServer.ensureStarted()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>().effectsOnMainThread()

    @After fun disconnect() = (rule.activity.application as NorneRenChatApplication).session.expireLocal()

    private val bridge = ChatSyncBridge
    private val admin = "<ADMIN_TOKEN>"

    /** Waits, running the main looper and the screens' poll timers. */
    private fun until(cond: () -> Boolean) = rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); rule.mainClock.advanceTimeBy(500); cond() }

    /** A player with ₹100 the bookie approved and the bookie's greeting, signed in by OTP, in the bookie chat: his id. */
    private fun openBookieChat(name: String): Int {
        val mobile = "9" + (1..9).map { (0..9).random() }.joinToString("")
        bridge.sendOtp(mobile, "register")
        val r = bridge.registerUser(mobile, name, "1234", PhpBridge.lastOtp(mobile)!!)
        val id = r.userId!!
        bridge.submitDeposit(r.token!!, 100.0, mobile + "00").getOrThrow()
        bridge.actionDeposit(admin, bridge.getChatHistory(id, r.token!!).second.single().betSlipId!!, "approve").getOrThrow()
        bridge.sendAdminMessage(id, "Welcome $name", admin).getOrThrow()
        val before = PhpBridge.lastOtp(mobile)
        rule.waitFor("Continue with mobile number")
        rule.onNodeWithText("Continue with mobile number").performClick()
        rule.onNodeWithText("Mobile number").performTextInput(mobile)
        rule.onNodeWithText("Continue").performClick()
        until { PhpBridge.lastOtp(mobile) != before }
        rule.waitFor("Enter the OTP")
        rule.onNodeWithText("OTP").performTextInput(PhpBridge.lastOtp(mobile)!!)
        rule.waitFor("Official Bookie", substring = true)
        rule.onNodeWithText("Official Bookie", substring = true).performClick()
        rule.waitFor("Welcome $name")
        return id
    }

    /** L147: the synced history, a text the bookie gets, and a slip over the synced wallet refused by the game button's drawer. */
    @Test fun chatsWithTheBookieWithinTheSyncedWallet() {
        val id = openBookieChat("Ravi")
        rule.onNode(hasSetTextAction()).performTextInput("is my deposit in?")
        rule.onNodeWithContentDescription("Send").performClick()
        until { bridge.getConversations().first { it.userId == id }.lastMessage == "is my deposit in?" }
        rule.onNodeWithText("🎮").performClick()
        until { rule.onAllNodes(hasText("CLOSES IN:", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("+₹500").performClick()
        rule.onNodeWithText("5").performClick()
        rule.onNodeWithText("+ ADD TO BET SLIP").performClick()
        rule.onNodeWithText("⚠️ Amount exceeds balance (₹100 available)").assertExists()
        rule.onNodeWithText("Send Slip • 1 Bet (₹500)").performClick()
        rule.onNodeWithText("Confirm & Send").assertDoesNotExist()
    }

    /** L147: a deposit made and a slip sent read as their text in the bookie chat, and the slip the bookie confirms as GAME OK. */
    @Test fun showsSlipsAndDepositsAsText() {
        val id = openBookieChat("Asha")
        fun shows(text: String) = until { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
        shows("Deposit ₹100 · UTR")
        rule.onNodeWithText("🎮").performClick()
        shows("CLOSES IN:")
        rule.onNodeWithText("+₹50").performClick()
        rule.onNodeWithText("7").performClick()
        rule.onNodeWithText("+ ADD TO BET SLIP").performClick()
        rule.onNodeWithText("Send Slip • 1 Bet (₹50)").performClick()
        rule.onNodeWithText("Confirm & Send").performClick()
        shows("Single Ank 7 × ₹50")
        bridge.actionBetSlip(bridge.getConversations().first { it.userId == id }.latestPendingSlip!!.id, "confirm").getOrThrow()
        shows("Status: GAME OK")
    }

    /** L153: "My Profile & Edit Name" from the thread menu shows the synced wallet; the saved name is the one the bookie's inbox lists. */
    @Config(qualifiers = "w320dp-h470dp")
    @Test fun renamesWithTheBookieFromTheThreadMenu() {
        val id = openBookieChat("Sita")
        rule.onNodeWithContentDescription("More").performClick()
        rule.onNodeWithText("👤 My Profile & Edit Name").performClick()
        rule.waitFor("Wallet ₹100.00")
        rule.onNode(hasSetTextAction() and hasText("Your name")).performTextReplacement("Sita Devi")
        rule.onNodeWithText("Save Name").performClick()
        until { bridge.getConversations().first { it.userId == id }.username == "Sita Devi" }
        val session = (rule.activity.application as NorneRenChatApplication).session
        assertEquals("Sita Devi", session.user?.fullName)
        assertEquals("Sita Devi", session.api.me()?.fullName)
    }
}
