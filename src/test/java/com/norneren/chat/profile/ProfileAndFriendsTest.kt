/*
 * Drives the Friends tab, the Profile tab and its pages through MainActivity under Robolectric,
 * seeding users, messages and requests through the server API first, then doing each step in the
 * UI and polling the server until its effect shows. The helpers share one pattern: until idles the
 * main looper before each check so posted UI work runs, last picks the topmost of duplicated nodes
 * because pages are drawn over the tab, and answer with fileUri feeds results back to activities
 * the app starts for pickers. A class-wide counter keeps names and IDs distinct between tests.
 * After each test the session is expired and language, font size and theme are reset.
 */
package com.norneren.chat.profile

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.media.RingtoneManager
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.norneren.chat.Fixtures.adminToken
import com.norneren.chat.Fixtures.api
import com.norneren.chat.Fixtures.newUser
import com.norneren.chat.Fixtures.signIn
import com.norneren.chat.Fixtures.waitFor
import com.norneren.chat.MainActivity
import com.norneren.chat.NorneRenChatApplication
import com.norneren.chat.data.User
import com.norneren.chat.effectsOnMainThread
import com.norneren.chat.stubs.ChatServer
import com.norneren.chat.stubs.Store
import com.norneren.chat.stubs.now
import com.norneren.chat.ui.MediaPolicy
import com.norneren.chat.ui.NorneRenI18n
import com.norneren.chat.ui.theme.AppTheme
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The Friends tab, the Profile tab and its pages, from MainActivity against the chat server replacement. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ProfileAndFriendsTest {
    companion object {
        @BeforeClass @JvmStatic fun startServer() = ChatServer.ensureStarted()
        /**
         * Only ever incremented, so each user() call and each new ID gets a suffix no earlier call
         * in this class used.
         */
        private var n = 0
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>().effectsOnMainThread()

    /**
     * The session is expired so the next test starts signed out; language, font size and theme are
     * put back to "en", "M" and "System" so one test's appearance changes don't leak into the
     * next.
     */
    @After fun reset() {
        (rule.activity.application as NorneRenChatApplication).session.expireLocal()
        NorneRenI18n.setLang(rule.activity, "en"); NorneRenI18n.setFontSize(rule.activity, "M"); AppTheme.set(rule.activity, "System")
    }

    /**
     * The first user("Me") is named "Me1" and the next "Me2"; the result is newUser's (token,
     * User) pair, destructured that way by the tests.
     */
    private fun user(name: String) = newUser("$name${++n}")
    /**
     * Runs the main looper to idle before every check, so callbacks and UI updates posted to it
     * are seen; gives up after 30 seconds.
     */
    private fun until(done: () -> Boolean) = rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); done() }
    /**
     * Matches the latest toast's text exactly, so a toast shown earlier with other text never
     * satisfies it.
     */
    private fun toast(text: String) = until { ShadowToast.getTextOfLatestToast() == text }
    /** The last node with [text]: a page is drawn over the Profile tab, whose rows share its titles. */
    private fun last(text: String) = rule.onAllNodesWithText(text).onLast()
    private fun tab(name: String) = last(name).performClick()
    /**
     * Rows are scrolled to before the click, as a row may lie below the visible part of the list.
     */
    private fun row(text: String) = last(text).performScrollTo().performClick()
    private fun back() = rule.onAllNodesWithContentDescription("Back").onLast().performClick()
    /**
     * Goes through the activity's back dispatcher on the UI thread, the same path as a system back
     * press.
     */
    private fun pressBack() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    /** Answers the activity the app launched for a result (not a permission request) with [data]; returns what was launched. */
    private fun answer(data: Intent): Intent {
        val s = shadowOf(rule.activity)
        var asked: Intent? = null
        // Drains the started-for-result queue in order until it returns null, skipping permission
        // requests; those skipped are consumed, so a later call sees only newer launches.
        until { asked = generateSequence { s.nextStartedActivityForResult }.map { it.intent }.firstOrNull { it.action != "android.content.pm.action.REQUEST_PERMISSIONS" }; asked != null }
        // The result goes back to the intent that was actually launched, so the app's registered
        // launcher gets RESULT_OK with data.
        s.receiveResult(asked, Activity.RESULT_OK, data)
        return asked!!
    }
    /**
     * Pickers return the chosen item as the result's data Uri.
     */
    private fun answerPicker(uri: Uri) = answer(Intent().setData(uri))

    /** A content Uri backed by [file], for the pickers. */
    private fun fileUri(file: File): Uri = Uri.parse("content://com.norneren.chat.test/${file.name}").also {
        val resolver = shadowOf(rule.activity.contentResolver)
        resolver.registerOutputStreamSupplier(it) { file.outputStream() }
        resolver.registerInputStreamSupplier(it) { file.inputStream() }
    }

    /** J108–J112, J127, J128: requests accepted/declined, who is online, the friend sheet (profile, message, block, report), adding, blocked list, notifications. */
    @Test fun friendsRequestsSheetBlockedAndNotifications() {
        val (myToken, me) = user("Me")
        // The new user sends the request and "me" accepts it; single() needs exactly one pending
        // request, which holds because Ann and Ben ask only after Cy and Dee are friends.
        val friend = { name: String -> user(name).also { (t, _) -> api(t).friendRequest(me.id); api(myToken).acceptFriend(api(myToken).friendRequests().single().id) } }
        val (_, cy) = friend("Cy")
        val (deeToken, dee) = friend("Dee")
        // Dee stays a friend but signed out, so the Friends tab shows exactly one "online" below.
        api(deeToken).logout()
        // Ann's and Ben's requests are left pending for the UI to accept and decline.
        val (annToken, ann) = user("Ann").also { api(it.first).friendRequest(me.id) }
        val (benToken, ben) = user("Ben").also { api(it.first).friendRequest(me.id) }
        val (eveToken, eve) = user("Eve")
        rule.signIn(me)
        tab("Friends")
        rule.waitFor(ann.fullName)
        assertEquals(1, rule.onAllNodesWithText("online").fetchSemanticsNodes().size) // Cy, not Dee (signed out)
        // An accept that fails says why, not "Friend added".
        try { ChatServer.reachable = false; rule.onAllNodesWithText("Accept")[0].performClick(); toast("Request failed (503)") } finally { ChatServer.reachable = true }
        // Leaving and reopening the tab reloads the requests after the failed accept; both must
        // still be pending.
        tab("Chats"); tab("Friends")
        rule.waitUntil(30_000) { rule.onAllNodesWithText("Accept").fetchSemanticsNodes().size == 2 }
        // This first Accept is checked as Ann's by asking her friends list.
        rule.onAllNodesWithText("Accept")[0].performClick()
        until { api(annToken).friends().any { it.user.id == me.id } }
        rule.waitUntil(30_000) { rule.onAllNodesWithText("Accept").fetchSemanticsNodes().size == 1 }
        // With one request left, the only Decline belongs to Ben.
        rule.onNodeWithText("Decline").performClick()
        until { api(benToken).friendRequests().isEmpty() }
        rule.waitFor(ann.fullName) // now a friend
        rule.waitUntilDoesNotExist(hasText(ben.fullName), 30_000)

        rule.onNodeWithText("Add").performClick()
        // A search still running when the text is cut below two characters never lands.
        synchronized(Store) {
            rule.onNodeWithText("Type or paste a Nimbus ID").performTextInput(eve.publicId)
            rule.onNode(hasSetTextAction() and hasText(eve.publicId)).performTextReplacement("e")
        }
        rule.waitUntil(30_000) { rule.onAllNodesWithText("Searching…").fetchSemanticsNodes().isEmpty() }
        assertTrue(rule.onAllNodesWithText(eve.fullName).fetchSemanticsNodes().isEmpty())
        // Typed again in full, the ID finds Eve; tapping her sends the request, checked as
        // incoming on her side.
        rule.onNode(hasSetTextAction() and hasText("e")).performTextReplacement(eve.publicId)
        rule.waitFor(eve.fullName)
        rule.onNodeWithText(eve.fullName).performClick()
        until { api(eveToken).friendRequests().any { it.incoming && it.user.id == me.id } }

        // Opens Cy's sheet and takes the action; last() picks the sheet's entry over any same text
        // beneath it.
        fun sheet(action: String) {
            rule.waitUntilAtLeastOneExists(hasContentDescription("More for ${cy.fullName}"), 30_000)
            rule.onNodeWithContentDescription("More for ${cy.fullName}").performClick()
            last(action).performClick()
        }
        sheet("Profile")
        // "Export chat" marks Cy's profile page; the first back lands on a chat screen and the
        // second on the list.
        rule.waitFor("Export chat")
        pressBack()
        rule.waitFor("Type a message...")
        pressBack()
        sheet("Message")
        rule.waitFor("Type a message...")
        rule.waitFor(cy.fullName)
        pressBack()
        sheet("Block")
        // The sheet's Block only asks; this is the confirming button.
        rule.onNodeWithText("Block").performClick()
        until { api(myToken).blockedUsers().any { it.id == cy.id } }
        rule.waitUntilAtLeastOneExists(hasContentDescription("More for ${cy.fullName}"), 30_000)
        rule.onNodeWithContentDescription("More for ${cy.fullName}").performClick()
        // The sheet's last action lies below the small test screen: its click is invoked directly.
        last("Report").performSemanticsAction(SemanticsActions.OnClick)
        rule.onNodeWithText("○ Harassment").performClick()
        // The dialog's submit button, the topmost "Report"; the admin report list then must hold
        // Cy with reason HARASSMENT.
        last("Report").performClick()
        until { api(adminToken()).adminReports().first.any { it.optJSONObject("reported")?.optString("id") == cy.id && it.getString("reason") == "HARASSMENT" } }

        tab("Profile")
        row("Blocked")
        rule.waitFor(cy.publicId)
        // Blocked contacts are shown by public ID; unblocking empties the server's list and the
        // page says so.
        rule.onNodeWithText("Unblock").performScrollTo().performClick()
        until { api(myToken).blockedUsers().isEmpty() }
        rule.waitFor("No blocked contacts")
        back()
        row("Notifications")
        // Ann's request from earlier appears among the notifications.
        rule.waitFor("${ann.fullName} sent you a friend request")
        // Stored in the "tring" preferences under notif_alarm, read straight back.
        rule.onAllNodes(isToggleable())[0].performScrollTo().performClick() // Ring like an alarm
        assertTrue(rule.activity.getSharedPreferences("tring", 0).getBoolean("notif_alarm", false))
        row("Notification tone")
        // The picked tone's Uri goes back as RINGTONE_PICKED_URI, and the launch must be the
        // ringtone picker.
        val asked = answer(Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse("content://media/internal/audio/media/7")))
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, asked.action)
        rule.waitFor("Custom tone")
    }

    /** J109: a request sent while I'm signed in shows when the Friends tab opens. */
    @Test fun requestSentWhileSignedInShowsOnTheFriendsTab() {
        val (_, me) = user("Me")
        val (cyToken, cy) = user("Cy")
        api(cyToken).friendRequest(me.id)
        rule.signIn(me)
        tab("Friends")
        rule.waitFor(cy.fullName)
        // Ann's request arrives while another tab is shown and must appear when Friends is opened
        // again.
        tab("Chats")
        val (annToken, ann) = user("Ann")
        api(annToken).friendRequest(me.id)
        tab("Friends")
        rule.waitFor(ann.fullName)
    }

    /** J113–J115: an ID already taken is refused by the server; name and ID saved; a picked photo becomes the avatar. */
    @Test fun editProfileAndChangePhoto() {
        val (myToken, me) = user("Ed")
        val (_, other) = user("Oz")
        rule.signIn(me)
        tab("Profile")
        rule.onNodeWithText(me.fullName).performClick()
        // Another user's public ID, which the server refuses; my ID must stay as it was.
        rule.onNodeWithText("Sri Hari ID").performTextReplacement(other.publicId)
        rule.onNodeWithText("Save").performScrollTo().performClick()
        toast("This ID is already taken")
        assertEquals(me.publicId, api(myToken).me()!!.publicId)
        // Unique through the shared counter, for example "EDID7" when n reaches 7.
        val newId = "EDID${++n}"
        rule.onNodeWithText("Sri Hari ID").performTextReplacement(newId)
        rule.onNodeWithText("Name").performTextReplacement("Edna $n")
        rule.onNodeWithText("Save").performScrollTo().performClick()
        until { api(myToken).me()!!.let { it.publicId == newId && it.fullName == "Edna $n" } }
        // The edit page closes after a successful save, taking its Save button with it.
        rule.waitUntilDoesNotExist(hasText("Save"), 30_000)
        rule.onNodeWithText("Edna $n").assertExists() // the Profile tab shows the saved name

        rule.onNodeWithText("Edna $n").performClick()
        rule.onNodeWithText("Change photo").performClick()
        // A 4×4 bitmap encoded as JPEG in memory, written to a cache file and picked; the avatar
        // counts as set once profilePhoto is non-null.
        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        answerPicker(fileUri(File(rule.activity.cacheDir, "me.jpg").apply { writeBytes(jpeg) }))
        until { api(myToken).me()!!.profilePhoto != null }
    }

    /** J116–J118: a referral code generated and listed; the starred page opens its chat at the message; sessions logged out; a link code signs in a second device. */
    @Test fun referralsStarredAndLinkedDevices() {
        val (myToken, me) = user("Ref")
        val (peerToken, peer) = user("Pam")
        val conv = api(myToken).createDirect(peer.id)
        // The first message is starred, then 30 later ones push it far above the latest, so
        // opening it must scroll back.
        api(myToken).starMessage(api(peerToken).sendText(conv, "star this one", peer.id).id)
        repeat(30) { api(peerToken).sendText(conv, "later $it", peer.id) }
        // A further login adds a session beside the fixture's and the app's; the page then counts
        // two other sessions.
        api().login(me.publicId, "pw-${me.fullName}")
        rule.signIn(me)
        tab("Profile")
        row("Referral Center")
        rule.waitFor("Invited by Admin")
        rule.waitFor("No codes yet")
        rule.onNodeWithText("Generate code").performClick()
        // The generated code is read from the server and must appear on the page.
        until { api(myToken).myReferrals().first.size == 1 }
        rule.waitFor(api(myToken).myReferrals().first.single().code)
        back()

        row("Starred messages")
        rule.waitFor("star this one")
        rule.onNodeWithText("star this one").performScrollTo().performClick()
        rule.waitFor("Type a message...")
        rule.waitFor("star this one") // E48: the chat opens at it, far above the latest
        pressBack()

        row("Linked devices")
        rule.waitFor("Log out all other sessions (2)")
        // Logging out one other session leaves two devices on the server, the count dropping to
        // one.
        last("Log out").performScrollTo().performClick()
        val appApi = (rule.activity.application as NorneRenChatApplication).session.api
        until { appApi.devices().size == 2 }
        rule.waitFor("Log out all other sessions (1)")
        rule.onNodeWithText("Log out all other sessions (1)").performScrollTo().performClick()
        // After logging out all others, only the current session remains.
        until { appApi.devices().let { it.size == 1 && it[0].current } }
        rule.onNodeWithText("Link a device").performClick()
        rule.waitUntilAtLeastOneExists(hasContentDescription("Link QR code"), 30_000)
        // The link code is the last text node made of exactly eight characters from A–Z and 2–9.
        val code = rule.onAllNodes(SemanticsMatcher("a link code") { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.any { Regex("[A-Z2-9]{8}").matches(it.text) } == true
        }).onLast().fetchSemanticsNode().config[SemanticsProperties.Text].single().text
        // Consuming the code on a fresh, signed-out API must sign in as the same user.
        val (token, linked) = api().consumeLinkCode(code)
        assertEquals(me.id, linked.id)
        assertEquals(me.id, api(token).me()!!.id)
    }

    /** J119, J122, J123: password change; privacy saved and read back; backup, clear, restore, export, transfer, archive all, delete all. */
    @Test fun passwordPrivacyAndChatHistory() {
        val (myToken, me) = user("Pat")
        val (peerToken, peer) = user("Quin")
        val conv = api(myToken).createDirect(peer.id)
        // One message from each side, so restore is checked for both senders.
        api(myToken).sendText(conv, "my note", me.id)
        api(peerToken).sendText(conv, "peer note", peer.id)
        rule.signIn(me)
        tab("Profile")
        row("Account")
        row("Change password")
        // A wrong current password is refused first; the fixture password "pw-" plus the full name
        // then succeeds and the new one logs in.
        rule.onNodeWithText("Current password").performTextInput("wrong-pw")
        rule.onNodeWithText("New password (6+ characters)").performTextInput("fresh-pw1")
        rule.onNodeWithText("Update").performClick()
        toast("Current password is incorrect")
        rule.onNodeWithText("Current password").performTextReplacement("pw-${me.fullName}")
        rule.onNodeWithText("Update").performClick()
        toast("Password updated")
        assertEquals(me.id, api().login(me.publicId, "fresh-pw1").second.id)
        back()

        row("Privacy")
        // Save stays disabled until the settings have loaded; clicking earlier would save
        // defaults.
        until { last("Save").fetchSemanticsNode().config.getOrNull(SemanticsProperties.Disabled) == null }
        rule.onAllNodesWithText("Nobody")[1].performScrollTo().performClick() // Call me
        rule.onAllNodes(isToggleable())[2].performScrollTo().performClick() // Read receipts
        last("Save").performScrollTo().performClick()
        // The two edits must reach the server: calls from NOBODY and read receipts off.
        until { api(myToken).userSettings().let { it.whoCanCall == "NOBODY" && !it.readReceipts } }

        row("Theme, wallpaper, chat history")
        val backup = File(rule.activity.cacheDir, "backup.json")
        row("Back up chats")
        // The backup is written through the picked Uri into a cache file and must contain the
        // peer's message.
        answerPicker(fileUri(backup))
        until { backup.exists() && "peer note" in backup.readText() }
        row("Clear all messages")
        rule.onNodeWithText("Clear").performClick()
        until { api(myToken).messages(conv).isEmpty() }
        row("Restore from file")
        answerPicker(fileUri(backup))
        // Restore must bring back exactly the two messages Clear removed.
        until { api(myToken).messages(conv).map { it.content }.toSet() == setOf("my note", "peer note") }
        val export = File(rule.activity.cacheDir, "export.json")
        row("Export chats")
        answerPicker(fileUri(export))
        until { export.exists() && "my note" in export.readText() }
        row("Transfer chats")
        // Transfer hands off through a system chooser, found among started activities.
        until { generateSequence { shadowOf(rule.activity).nextStartedActivity }.any { it.action == Intent.ACTION_CHOOSER } }
        row("Archive all chats")
        // Archived chats are included here, so each remaining chat must be archived.
        until { api(myToken).conversations(true).all { it.isArchived } }
        row("Delete all chats")
        rule.onNodeWithText("Delete").performClick()
        until { api(myToken).conversations(true).isEmpty() }
    }

    /** J120: the auto-delete days applied on the Account page are kept by the server; once idle past them the account can't sign in. */
    @Test fun accountAutoDeleteAfterIdleDays() {
        val (_, me) = user("Zed")
        rule.signIn(me)
        tab("Profile")
        row("Account")
        row("90 days")
        row("Apply")
        toast("Your account will be deleted after 90 days away")
        // Under the Store lock, the kept setting is checked as 90 and the last activity set 91
        // days back, one past the limit.
        synchronized(Store) { Store.users.getValue(me.id).run { assertEquals(90, destructDays); lastActive = now().minus(Duration.ofDays(91)) } }
        // The login's exception message is what's compared; a login that succeeds gives null and
        // fails.
        assertEquals("This account was deleted", runCatching { api().login(me.publicId, "pw-${me.fullName}") }.exceptionOrNull()?.message)
    }

    /** J124–J126, J129, J130: theme and font size applied, settings search, storage choice, security page, language switched. */
    @Test fun appearanceSearchStorageSecurityAndLanguage() {
        val (_, me) = user("Ivy")
        rule.signIn(me)
        tab("Profile")
        // The font scale the Profile tab's text is laid out with.
        val scale = { mutableListOf<TextLayoutResult>().also { rule.onAllNodesWithText("Referral Center", useUnmergedTree = true)[0]
            .fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(it) }.single().layoutInput.density.fontScale }
        val before = scale()
        row("Appearance")
        rule.onNodeWithText("Dark").performClick()
        assertTrue(AppTheme.isDark(systemDark = false))
        rule.onNodeWithText("Large").performScrollTo().performClick()
        // On timeout, the scale reached and the starting scale are reported.
        runCatching { until { scale() > before } }.onFailure { throw AssertionError("font scale stayed ${scale()} (before $before)", it) }
        back()

        rule.onNodeWithContentDescription("Search").performClick()
        // Only matching settings stay; "Privacy" is then found once, the tab's own row beneath the
        // search.
        rule.onNodeWithText("Search settings").performTextInput("dark")
        rule.onAllNodesWithText("Privacy").fetchSemanticsNodes().size.let { assertEquals(1, it) } // only the Profile tab's row
        last("Appearance").performClick()
        rule.waitFor("FONT SIZE")
        back()

        row("Storage and data")
        // The choice is saved under dl_photos, and auto-download for images must now be off.
        last("Photos").performClick()
        rule.onNodeWithText("Never").performClick()
        rule.waitFor("Never")
        assertEquals("Never", rule.activity.getSharedPreferences("tring", 0).getString("dl_photos", null))
        assertFalse(MediaPolicy.autoDownload(rule.activity, "IMAGE"))
        back()

        row("Security & Encryption")
        rule.waitFor("end-to-end encrypted", substring = true)
        // With the page open, a key must already exist on this device.
        rule.onNodeWithText("No key on this device yet").assertDoesNotExist()
        back()

        row("Languages")
        // Switching to Hindi relabels the Profile tab once back on it.
        rule.onNodeWithText("हिन्दी").performClick()
        back()
        rule.waitFor("सेटिंग्स") // the Profile tab's settings heading follows the language
    }
}
