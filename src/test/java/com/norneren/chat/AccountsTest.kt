/*
 * Robolectric UI tests that drive MainActivity against the stubs package's ChatServer, PhpBridge
 * and Store. Users are made through Fixtures over the app's Api and signed in through the screens.
 * Each test then checks both visible text and the application's session. The server is started
 * once per class, and every test ends by expiring the local session so no socket outlives it.
 */
package com.norneren.chat

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.norneren.chat.Fixtures.api
import com.norneren.chat.Fixtures.newUser
import com.norneren.chat.Fixtures.signIn
import com.norneren.chat.Fixtures.waitFor
import com.norneren.chat.stubs.ChatServer
import com.norneren.chat.stubs.PhpBridge
import com.norneren.chat.stubs.Store
import android.content.Context
import android.os.Looper
import com.norneren.chat.data.E2ee
import java.io.File
import androidx.compose.ui.test.hasText
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Saved accounts, E2EE keys at start and the tabs, from MainActivity against stubs/. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AccountsTest {
    companion object {
        /**
         * ensureStarted runs once before any test in the class.
         */
        @BeforeClass @JvmStatic fun startServer() = ChatServer.ensureStarted()
    }

    /**
     * effectsOnMainThread makes effects resume on the main looper, as on a device.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>().effectsOnMainThread()

    /**
     * A tab's label can also appear elsewhere on screen, so this clicks the last node with that
     * text; with three matches it clicks index 2, with one it clicks index 0.
     */
    private fun tab(name: String) = rule.onAllNodesWithText(name).fetchSemanticsNodes().size.let { rule.onAllNodesWithText(name)[it - 1].performClick() }
    /**
     * Rows may lie below the visible part of a list, so each is scrolled into view before the
     * click.
     */
    private fun row(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test fun addSwitchAndLogOutFallsBackToTheOtherAccount() {
        val (_, ann) = newUser("Ann-acc")
        val (_, bob) = newUser("Bob-acc")
        rule.signIn(ann)
        tab("Profile")
        row("Add account")
        rule.signIn(bob)
        tab("Profile")
        // Offline, picking Ann says why and keeps her account.
        try { ChatServer.reachable = false; row(ann.fullName); rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.showedToast("Request failed (503)") } } finally { ChatServer.reachable = true }
        // A failed switch must leave Ann's account saved.
        assertTrue(session().accounts().any { it.user.id == ann.id })
        row(ann.fullName)
        rule.waitUntil(30_000) { session().user?.id == ann.id }
        tab("Profile")
        row("Log out")
        // After the first click a second "Log out" node appears, and the last match is clicked.
        rule.onAllNodesWithText("Log out").let { it[it.fetchSemanticsNodes().size - 1].performClick() }
        // With two saved accounts, logging out of the current one switches the session to the
        // other, Bob.
        rule.waitUntil(30_000) { session().user?.id == bob.id }
        rule.waitFor("Chats")
        assertTrue(session().accounts().none { it.user.id == ann.id })
    }

    /** C12: a saved account whose session expired is dropped from the list when picked. */
    @Test fun switchingToAnExpiredAccountDropsItsRow() {
        val ann = newUser("Ann-exp").second
        rule.signIn(ann)
        tab("Profile")
        row("Add account")
        rule.signIn(newUser("Bob-exp").second)
        tab("Profile")
        // Ends Ann's server session with her saved token while her row stays in the list.
        api(session().accounts().single { it.user.id == ann.id }.token).logout()
        row(ann.fullName)
        // Picking the row fails on the dead token, and the row must disappear within 30 s.
        rule.waitUntilDoesNotExist(hasText(ann.fullName), 30_000)
        assertTrue(ShadowToast.showedToast("Session expired for @${ann.username}. Account removed from this phone."))
    }

    /**
     * Runs after every test in the class.
     */
    @After fun disconnect() = session().expireLocal()

    private fun session() = (rule.activity.application as NorneRenChatApplication).session

    @Test fun keysArePublishedAtStartAndTabsShowTheirScreens() {
        val (annToken, ann) = newUser("Ann-keys")
        val (_, bob) = newUser("Bob-keys")
        rule.signIn(ann)
        val conv = api(annToken).createDirect(bob.id)
        // Ann only signs in and never sends a key, so her key showing among the conversation's
        // member keys proves it was published at start.
        rule.waitUntil(30_000) { api(annToken).conversationMemberKeys(conv).first.any { it.userId == ann.id } }
        tab("Calls"); rule.waitFor("Calls")
        tab("Friends"); rule.waitFor("Friends")
        tab("Profile"); rule.waitFor("Log out")
        // "+ Folder" appears only on the Chats screen.
        tab("Chats"); rule.waitFor("+ Folder")
        // No node may read "Admin" for a new user.
        assertTrue(rule.onAllNodesWithText("Admin").fetchSemanticsNodes().isEmpty())
    }

    /** C14/B168: a password sign-in backs the E2EE key up; signed in again after the app's data is cleared, old sealed messages read in clear. */
    @Test fun keyBackedUpAtSignInOpensOldMessagesOnAFreshInstall() {
        val (annToken, ann) = newUser("Ann-bak")
        val (benToken, ben) = newUser("Ben-bak")
        rule.signIn(ann)
        // A backup must exist right after the password sign-in.
        assertTrue(api(annToken).e2eeKeyBackups().length() > 0)
        val conv = api(benToken).createDirect(ann.id)
        E2ee.ensure(rule.activity, api(benToken), ben.id)
        // Ben seals the text for the member keys (the pair's first value), which include Ann's
        // key; !! fails the test if encryption returns null.
        api(benToken).sendText(conv, E2ee.encryptText(rule.activity, "sealed hello", api(benToken).conversationMemberKeys(conv).first)!!, ben.id)
        E2ee.activateUser(rule.activity, ann.id)
        tab("Profile")
        row("Log out")
        rule.onAllNodesWithText("Log out").let { it[it.fetchSemanticsNodes().size - 1].performClick() }
        // Clears every shared preferences file so the app starts as if its data were wiped; commit
        // writes synchronously, so nothing is left before the next sign-in.
        File(rule.activity.applicationInfo.dataDir, "shared_prefs").list().orEmpty()
            .forEach { rule.activity.getSharedPreferences(it.removeSuffix(".xml"), Context.MODE_PRIVATE).edit().clear().commit() }
        rule.signIn(ann)
        rule.waitFor(ben.fullName)
        row(ben.fullName)
        // The text can only read in clear if Ann's key came back from the backup.
        rule.waitFor("sealed hello")
    }

    /** Mobile number: registered with the texted OTP and an MPIN, signed out, then in again with a resent OTP. */
    @Test fun mobileOtpRegisterThenSignInWithAResentCode() {
        // A "9" plus nine random digits gives a ten-digit number, new on each run, so the first
        // entry registers.
        val mobile = "9" + (100_000_000..999_999_999).random()
        fun enterNumber() {
            rule.onNodeWithText("Continue with mobile number").performClick()
            rule.onNodeWithText("Mobile number").performTextInput(mobile)
            // First the bridge is cut off once the number's check is in: the code's send fails, and the page says so.
            synchronized(Store) {
                rule.onNodeWithText("Continue").performClick()
                // Polls every thread's stack until one is BLOCKED in servePhp, which shows the
                // number's request reached the bridge and waits on the Store lock held here.
                rule.waitUntil(30_000) { Thread.getAllStackTraces().any { (t, s) -> t.state == Thread.State.BLOCKED && s.any { it.methodName == "servePhp" } } }
                // The flag is set while the lock is still held, so it is already false when the
                // blocked request resumes.
                ChatServer.reachable = false
            }
            // The flag is restored even if the message never shows.
            try { rule.waitFor("Failed to connect to server. Check internet.") } finally { ChatServer.reachable = true }
            // With the server back, the same number is sent again.
            rule.onNodeWithText("Continue").performClick()
        }
        enterNumber()
        rule.waitFor("Create your account")
        rule.onNodeWithText("Your name").performTextInput("Ravi")
        rule.onNodeWithText("4-digit MPIN").performTextInput("1234")
        // The code is read from what the bridge recorded for this number; !! fails the test if
        // none was sent.
        rule.onNodeWithText("OTP").performTextInput(PhpBridge.lastOtp(mobile)!!)
        rule.onNodeWithText("Create account").performClick()
        rule.waitFor("Chats")
        // The name must reach the server profile, not just the screen.
        rule.waitUntil(30_000) { session().api.me()?.fullName == "Ravi" }
        tab("Profile")
        row("Log out")
        rule.onAllNodesWithText("Log out").let { it[it.fetchSemanticsNodes().size - 1].performClick() }
        // The number is now registered, so this time the flow leads to OTP entry.
        enterNumber()
        rule.waitFor("Enter the OTP")
        val first = PhpBridge.lastOtp(mobile)
        // The 30 s resend timer, on the test's clock.
        rule.waitUntil(30_000) { rule.mainClock.advanceTimeBy(1_000); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); rule.onAllNodes(hasText("Resend OTP")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Resend OTP").performClick()
        // Waits until the bridge holds a code different from the first one.
        rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); PhpBridge.lastOtp(mobile) != first }
        rule.onNodeWithText("OTP").performTextInput(PhpBridge.lastOtp(mobile)!!)
        rule.waitFor("Chats")
    }
}
