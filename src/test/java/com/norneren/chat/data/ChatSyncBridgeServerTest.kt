/*
 * Exercises the ChatSyncBridge singleton against the PHP bridge stub: OTP registration, OTP login,
 * and the money path from deposit to bet slip. OTPs are read back from PhpBridge.lastOtp, so
 * sendOtp must always run before the code is read. Mobile numbers are random ten-digit strings
 * starting with 9, so each run works on new players. getChatHistory returns the balance first and
 * the chat items second, and the balance checks follow each step.
 */
package com.norneren.chat.data

import com.norneren.chat.stubs.ChatServer
import com.norneren.chat.stubs.PhpBridge
import com.norneren.chat.ui.StagedBetItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's ChatSyncBridge against the PHP bridge stand-in (stubs/), over https://api.backend.example. */
@RunWith(RobolectricTestRunner::class)
class ChatSyncBridgeServerTest {
    companion object {
        @BeforeClass @JvmStatic fun startServer() = ChatServer.ensureStarted()
    }

    private val bridge = ChatSyncBridge

    /**
     * Gives n random digits, each 0 to 9; leading zeros can occur.
     */
    private fun digits(n: Int) = (1..n).map { (0..9).random() }.joinToString("")

    /** A new number registered with the OTP the stand-in texted to it. */
    private fun registered(): String {
        val mobile = "9" + digits(9)
        // The random number must not already be registered; a clash with an earlier run's number
        // would fail here.
        assertFalse(bridge.checkMobile(mobile).isRegistered)
        bridge.sendOtp(mobile, "register")
        assertTrue(bridge.registerUser(mobile, "Ravi", "1234", PhpBridge.lastOtp(mobile)!!).success)
        return mobile
    }

    private fun login(mobile: String): AuthResponse {
        bridge.sendOtp(mobile, "login")
        return bridge.verifyOtpAndLogin(mobile, PhpBridge.lastOtp(mobile)!!)
    }

    @Test fun otpLoginTakesTheCodeSentNotAnother() {
        val mobile = registered()
        bridge.sendOtp(mobile, "login")
        val code = PhpBridge.lastOtp(mobile)!!
        // The wrong code adds one modulo 1,000,000 and pads to six digits, so it always differs
        // and keeps the same shape, e.g. 999999 becomes 000000.
        assertFalse(bridge.verifyOtpAndLogin(mobile, ((code.toInt() + 1) % 1_000_000).toString().padStart(6, '0')).success)
        val ok = bridge.verifyOtpAndLogin(mobile, code)
        assertEquals(true to "Ravi", ok.success to ok.username)
    }

    @Test fun approvedDepositCreditsAndConfirmedSlipTakesTheStake() {
        val me = login(registered())
        val (uid, token) = me.userId!! to me.token!!
        assertTrue(bridge.submitDeposit(token, 500.0, digits(12)).isSuccess)
        // The deposit is the only history item, and its betSlipId is used as the deposit id.
        val depositId = bridge.getChatHistory(uid, token).second.single().betSlipId!!
        assertTrue(bridge.actionDeposit("<ADMIN_TOKEN>", depositId, "approve").isSuccess)
        // Approval credits the full 500; a delta of 0.0 demands an exact match.
        assertEquals(500.0, bridge.getChatHistory(uid, token).first, 0.0)
        val market = bridge.getOpenMarkets().first { it.isCloseAvailable }
        // One Single Ank bet of 100 on digit 5, in the close session of the first market open for
        // close.
        val slip = bridge.createBetSlip(market, "close", listOf(StagedBetItem(1, "Single Ank", "5", amount = 100.0)), uid, token).getOrThrow()
        assertTrue(bridge.actionBetSlip(slip.betSlipId!!, "confirm").isSuccess)
        // Confirming the slip takes the stake: 500 − 100 = 400.
        assertEquals(400.0, bridge.getChatHistory(uid, token).first, 0.0)
    }
}
