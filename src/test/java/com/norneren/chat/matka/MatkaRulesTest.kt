/*
 * Unit tests of pure helpers that need neither server nor Android context: formatCountdown,
 * generateFamilyJodis, rateCardChatText and adminActionsFor. Each assertion pins the exact output
 * for one input, so any change in format or order breaks it.
 */
package com.norneren.chat.matka

import com.norneren.chat.data.ChatMessage
import com.norneren.chat.ui.adminActionsFor
import com.norneren.chat.ui.formatCountdown
import com.norneren.chat.ui.generateFamilyJodis
import com.norneren.chat.ui.rateCardChatText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Pure betting rules: countdown text, jodi families, the chat rate card, the bookie's actions per chat item. */
class MatkaRulesTest {
    @Test
    fun countdownIsHoursMinutesSeconds() {
        // 3725 seconds is 1 hour, 2 minutes and 5 seconds.
        assertEquals("01:02:05", formatCountdown(3725))
        // A negative count shows as all zeros.
        assertEquals("00:00:00", formatCountdown(-4))
    }

    @Test
    fun familyJodisAreBothOrdersOfDigitsAndCuts() {
        // Each digit or its cut (digit + 5 mod 10: 1 or 6, 2 or 7) is paired, each pair in both
        // orders.
        assertEquals(listOf("12", "21", "17", "71", "62", "26", "67", "76"), generateFamilyJodis("12"))
        // For 55 the cut is 0; duplicate pairs appear once, giving four.
        assertEquals(listOf("55", "50", "05", "00"), generateFamilyJodis("55"))
        // Input that is not two digits comes back alone.
        assertEquals(listOf("123"), generateFamilyJodis("123"))
    }

    @Test
    fun chatRateCardShowsPayoutForTen() {
        // With 10 staked the Jodi rate 95 pays 950, and the notice closes the text.
        val text = rateCardChatText("10", "95", "140", "240", "600", "SUNDAY OFF")
        assertTrue(text, "JODI 10= 950/-" in text && text.endsWith("\nSUNDAY OFF"))
    }

    @Test
    fun bookieActionsFollowTypeAndStatus() {
        // Builds a message from the type, the slip status and the betSlipId; the other arguments
        // are filler.
        fun m(type: String, status: String?, id: Int? = 7) = ChatMessage("m", "c", "u", "n", type, "x", "t", false, betSlipId = id, slipStatus = status)
        assertEquals(listOf("confirm", "reject"), adminActionsFor(m("BET_SLIP", "pending_approval")))
        assertEquals(listOf("cancel"), adminActionsFor(m("BET_SLIP", "confirmed")))
        assertEquals(listOf("approve_deposit", "reject_deposit"), adminActionsFor(m("DEPOSIT", "")))
        assertEquals(listOf("payout_done"), adminActionsFor(m("WITHDRAWAL", "approved")))
        // Without a betSlipId no actions are offered.
        assertEquals(emptyList<String>(), adminActionsFor(m("BET_SLIP", null, id = null)))
    }
}
