/*
 * Checks that IncomingCallScreen calls onTimeout once an unanswered call has rung for 45 seconds.
 * The compose test clock is driven by hand: no timeout at 44 s, and the callback fires by 45.5 s.
 */
package com.norneren.chat.calls

import androidx.compose.ui.test.junit4.createComposeRule
import com.norneren.chat.data.ActiveCall
import com.norneren.chat.effectsOnMainThread
import com.norneren.chat.ui.IncomingCallScreen
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The ringing screen's own clock (the compose test clock; the hub's sockets would not survive the platform clock jumping). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CallScreensTest {
    @get:Rule val rule = createComposeRule().effectsOnMainThread()

    @Test fun unansweredCallTimesOutAfter45Seconds() {
        var timedOut = false
        // The two empty lambdas fill the screen's other callbacks; only onTimeout is observed.
        rule.setContent { IncomingCallScreen(ActiveCall("c1", "Ben", null, false, false), {}, {}, onTimeout = { timedOut = true }) }
        rule.mainClock.advanceTimeBy(44_000)
        assertFalse(timedOut)
        rule.mainClock.advanceTimeBy(1_500)
        assertTrue(timedOut)
    }
}
