/*
 * Checks that live hub events reach a signed-in user without a reload, against the in-process
 * ChatServer. Each test registers fresh users through the admin referral flow and drives the first
 * user either through a detached ShellState fed by listenRealtime or through the full MainActivity
 * UI. A second Session built by otherDevice plays the peer: its typing, read, send and logout
 * calls go out, and the test polls until the first user's state or screen reflects them. The
 * server is started once for the class, and the @After hook expires the application Session so its
 * hub connection is closed before the next test.
 */
package com.norneren.chat.realtime

import android.content.Context
import android.content.ContextWrapper
import android.net.ConnectivityManager
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.norneren.chat.MainActivity
import com.norneren.chat.NorneRenChatApplication
import com.norneren.chat.Session
import com.norneren.chat.data.Api
import com.norneren.chat.data.User
import com.norneren.chat.effectsOnMainThread
import com.norneren.chat.stubs.ChatServer
import com.norneren.chat.stubs.Realtime
import com.norneren.chat.stubs.Seed
import com.norneren.chat.ui.ShellState
import com.norneren.chat.ui.listenRealtime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The realtime hub (Session's Socket.IO connection) against the chat server replacement, with two users. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class RealtimeTest {
    companion object {
        /**
         * Runs once before any test in the class, because every Api call and hub connection below
         * needs the server up.
         */
        @BeforeClass @JvmStatic fun startServer() = ChatServer.ensureStarted()
    }

    /**
     * Every test launches MainActivity through this rule, including the first, which only uses the
     * application Session and its own ShellState.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>().effectsOnMainThread()
    /**
     * Shared by the application Session in the first test and by the wrapper that otherDevice
     * builds around it.
     */
    private val app: Context = ApplicationProvider.getApplicationContext()

    /**
     * Registers a new user and returns its token with its User; the password is always "secret-"
     * plus the name, which the UI tests type when signing in.
     */
    private fun newUser(name: String): Pair<String, User> {
        // Api takes a lambda that supplies the token: the inner Api with null logs in as the
        // seeded admin, and the outer one uses that admin token to ask for a referral code.
        val code = Api { Api { null }.login(Seed.ADMIN_USERNAME, Seed.ADMIN_PASSWORD).first }.generateReferral()
        return Api { null }.register(code, name, "secret-$name", "")
    }

    /** A second device: a Session with its own preferences, signed in as [user]. */
    private fun otherDevice(token: String, user: User) = Session(object : ContextWrapper(app) {
        // Returning the wrapper itself keeps Session from reaching the real application context,
        // whose preferences hold the first user's session.
        override fun getApplicationContext() = this
        // Each preferences file is renamed with a "-2" suffix, so a file asked for as "x" is
        // stored as "x-2" and saving the second user does not overwrite the first.
        override fun getSharedPreferences(name: String, mode: Int) = super.getSharedPreferences("$name-2", mode)
    }).apply { save(token, user) }

    /**
     * Polls until done is true or 30 seconds pass, then fails with the given description.
     */
    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            // Idling the Robolectric main looper runs callbacks that the hub posted since the last
            // check; the 20 ms sleep lets background threads make progress between checks, so a
            // timeout takes about 1500 turns.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Drives ShellState and listenRealtime directly, with no screen, so each wait reads the state
     * that the realtime listener updates.
     */
    @Test fun messageTypingAndPresenceReachTheOtherUserWithoutReload() {
        val (annToken, ann) = newUser("Ann")
        val (benToken, ben) = newUser("Ben")
        val conversationId = Api { annToken }.createDirect(ben.id)
        // The listener runs in this scope on the main dispatcher until the cancel at the end of
        // the test.
        val scope = CoroutineScope(Dispatchers.Main)
        val st = ShellState(ann, app.getSharedPreferences("drafts", Context.MODE_PRIVATE))
        (app as NorneRenChatApplication).session.apply { save(annToken, ann) }.let { s ->
            st.conversations = s.api.conversations(myId = ann.id)
            // single() fails unless the new direct chat is Ann's only conversation; opening it
            // makes it the thread whose messages are checked below.
            st.openWithCache(st.conversations.single())
            scope.launch { listenRealtime(s, st, scope) {} }
        }
        // Ben's Session is only saved here, and the next wait depends on that bringing Ben online
        // in Ann's presence map.
        val benApp = otherDevice(benToken, ben)
        waitFor("Ben online") { st.presence[ben.id] == true }
        benApp.emitTyping(conversationId, ann.id)
        // Both the peer-typing flag and the per-conversation typing set must be updated.
        waitFor("Ben typing") { st.peerTyping && conversationId in st.typingIds }
        benApp.api.sendText(conversationId, "hello Ann", ben.id)
        // !it.mine separates Ben's message from anything shown as Ann's own.
        waitFor("the message in Ann's open thread") { st.messages.any { it.content == "hello Ann" && !it.mine } }
        // The arriving message must also clear Ben's typing mark for this conversation.
        assertTrue(conversationId !in st.typingIds)
        benApp.logoutCurrent()
        // Presence must become false, not just missing, after Ben signs out.
        waitFor("Ben offline") { st.presence[ben.id] == false }
        scope.cancel()
    }

    /** From MainActivity: the other user's typing and read receipt (only the hub carries them) and message show in the open thread. */
    @Test fun typingAndMessageShowInTheOpenThread() {
        val (annToken, ann) = newUser("Amy")
        val (benToken, ben) = newUser("Bo")
        val conversationId = Api { annToken }.createDirect(ben.id)
        // The first "Sign in" opens the form; the one with two leading spaces is its submit
        // button.
        rule.onNodeWithText("Sign in").performClick()
        rule.onNodeWithText("ID or username").performTextInput(ann.publicId)
        rule.onNodeWithText("Password").performTextInput("secret-Amy")
        rule.onNodeWithText("  Sign in").performClick()
        rule.waitUntilAtLeastOneExists(hasText("Bo"), 30_000)
        rule.onNodeWithText("Bo").performClick()
        rule.waitUntilAtLeastOneExists(hasText("Type a message..."), 30_000)
        val benApp = otherDevice(benToken, ben)
        var n = 0
        // n counts the checks, and typing is sent again on the first and every 50th check until
        // the thread shows "typing…".
        rule.waitUntil("Bo typing", 30_000) { if (n++ % 50 == 0) benApp.emitTyping(conversationId, ann.id); rule.onAllNodes(hasText("typing…")).fetchSemanticsNodes().isNotEmpty() }
        benApp.api.sendText(conversationId, "hello Amy", ben.id)
        rule.waitUntilAtLeastOneExists(hasText("hello Amy"), 30_000)
        rule.onNode(hasSetTextAction()).performTextInput("hi Bo")
        rule.onNodeWithContentDescription("Send").performClick()
        // A single tick marks Ann's message as sent; the double tick only comes after Ben's read
        // below.
        rule.waitUntilAtLeastOneExists(hasText("✓"), 30_000)
        benApp.emitRead(conversationId)
        rule.waitUntilAtLeastOneExists(hasText("✓✓"), 30_000)
        // Ends Ben's hub connection, which the @After hook does not cover because it only expires
        // the application Session.
        benApp.expireLocal()
    }

    /**
     * Expires the application Session after each test so its hub connection is closed before the
     * next test connects.
     */
    @After fun closeHub() = (app as NorneRenChatApplication).session.expireLocal()

    @Test fun lossAndReturnOfTheConnectionShowAndHideOfflineBanner() {
        val (_, dee) = newUser("Dee")
        rule.onNodeWithText("Sign in").performClick()
        rule.onNodeWithText("ID or username").performTextInput(dee.publicId)
        rule.onNodeWithText("Password").performTextInput("secret-Dee")
        rule.onNodeWithText("  Sign in").performClick()
        rule.waitUntilAtLeastOneExists(hasText("Chats"), 30_000)
        // The banner has to be gone first, so its later appearance comes from the switch below.
        rule.waitUntilDoesNotExist(hasText("You're offline"), 30_000)
        val network = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        try {
            network.setDefaultNetworkActive(false)
            // Both the shadow network flag and the hub's reachability are turned off, and the
            // finally block restores both even when the wait times out.
            Realtime.reachable = false
            rule.waitUntilAtLeastOneExists(hasText("You're offline"), 30_000)
        } finally {
            network.setDefaultNetworkActive(true)
            Realtime.reachable = true
        }
        // Once both are restored, the banner must disappear within 15 seconds.
        rule.waitUntilDoesNotExist(hasText("You're offline"), 15_000)
    }
}
