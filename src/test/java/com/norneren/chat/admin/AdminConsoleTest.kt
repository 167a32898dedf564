/*
 * Exercises the platform admin console end to end. Each test first creates users, chats, reports
 * and other data through the API fixtures, then signs in through MainActivity as the seeded admin
 * and opens the Admin tab. The private helpers wrap the Compose test rule: each UI step waits
 * until its text is present, idling the main looper and trying to scroll the page's list to it,
 * and only then clicks or types. Results are checked both on screen (text and toasts) and through
 * the admin API client, whose counts read before a test adds its own data serve as the baseline
 * for the dashboard figures.
 */
package com.norneren.chat.admin

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.norneren.chat.Fixtures.adminToken
import com.norneren.chat.Fixtures.api
import com.norneren.chat.Fixtures.newUser
import com.norneren.chat.Fixtures.waitFor
import com.norneren.chat.MainActivity
import com.norneren.chat.effectsOnMainThread
import com.norneren.chat.stubs.ChatServer
import com.norneren.chat.stubs.Seed
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** The platform admin console from MainActivity, signed in as the seeded admin, over data other users made through the API. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AdminConsoleTest {
    companion object {
        /**
         * Started once for the class, before any test creates data through the API fixtures.
         */
        @BeforeClass @JvmStatic fun startServer() = ChatServer.ensureStarted()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>().effectsOnMainThread()
    /**
     * Built on first use, so the admin token is only requested when a test first calls the admin
     * API.
     */
    private val admin by lazy { api(adminToken()) }

    /**
     * Polls for up to 30 seconds, draining the Robolectric main looper on every try so posted work
     * such as toasts runs before done is checked.
     */
    private fun settle(done: () -> Boolean) = rule.waitUntil(30_000) { ShadowLooper.idleMainLooper(); done() }
    /**
     * True when at least one node shows the text, or contains it when sub is true; it checks once
     * and never waits.
     */
    private fun shown(text: String, sub: Boolean = false) = rule.onAllNodesWithText(text, substring = sub).fetchSemanticsNodes().isNotEmpty()
    /** Waits for text, scrolling the page's list to it. */
    private fun see(text: String, sub: Boolean = false) = settle { runCatching { scrollTo(text, sub) }; shown(text, sub) }
    private fun tap(text: String) { see(text); rule.onNodeWithText(text).performClick() }
    /**
     * For buttons repeated on several rows, such as Decrypt, Resolve or Suspend, this clicks the
     * i-th match; the default 0 is the first in semantics order.
     */
    private fun tapIn(text: String, i: Int = 0) { see(text); rule.onAllNodesWithText(text)[i].performClick() }
    private fun back() = rule.onNodeWithContentDescription("Back").performClick()
    /**
     * Passes only when the most recent toast has exactly this text, so an earlier matching toast
     * followed by another one does not count.
     */
    private fun toast(text: String) = settle { ShadowToast.getTextOfLatestToast() == text }
    private fun scrollTo(text: String, sub: Boolean = false) = rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text, substring = sub))
    /**
     * Excludes selectable nodes such as tabs and filter chips, and text fields. Where a label like
     * "Chats" or "Suspended" also sits on a tab or chip, the clickable list row is the one
     * clicked.
     */
    private fun row(text: String) = see(text).let { rule.onNode(hasText(text) and hasClickAction() and !isSelectable() and !hasSetTextAction()).performClick() }
    /**
     * Waiting for the Admin Panel title first ensures the menu page is showing before a menu row
     * is picked.
     */
    private fun menu(name: String) { see("Admin Panel"); row(name) }

    /**
     * Limiting the match to descendants of a dialog tells the confirm button apart from the
     * same-labelled button on the page behind it, e.g. Suspend or Delete.
     */
    private fun dialog(button: String) = rule.onNode(hasText(button) and hasAnyAncestor(isDialog())).performClick()
    /**
     * Types the reason into the dialog's text field, which the revoke, end and suspend dialogs ask
     * for before their confirm button.
     */
    private fun reason(text: String) = rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput(text)
    /**
     * Advancing the compose clock by 500 ms after the tap lets any delayed reload triggered by the
     * filter run before the next check reads the list.
     */
    private fun filter(label: String) { tap(label); rule.mainClock.advanceTimeBy(500) }

    /** Signs in as the seeded admin from the welcome page and opens the Admin tab. */
    private fun openConsole() {
        rule.waitFor("Sign in")
        tap("Sign in")
        rule.waitFor("ID or username")
        rule.onNodeWithText("ID or username").performTextInput(Seed.ADMIN_USERNAME)
        rule.onNodeWithText("Password").performTextInput(Seed.ADMIN_PASSWORD)
        // The submit button's label has two leading spaces, which distinguishes it from the "Sign
        // in" button that opened the form.
        tap("  Sign in")
        rule.waitFor("Chats")
        // Matched as selectable so the bottom tab is clicked rather than any other node with the
        // text "Admin".
        rule.onNode(hasText("Admin") and isSelectable()).performClick()
        rule.waitFor("Admin Panel")
    }

    /** The value beside a dashboard label. */
    private fun stat(label: String): String {
        // The label is waited for (and scrolled to) before the list's children are read.
        see(label)
        // Reads the text of each direct child of the scrollable list in order. Several Text
        // entries on one node are joined with commas.
        val t = rule.onNode(hasScrollToIndexAction()).onChildren().fetchSemanticsNodes().mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() }
        // The value must be the next child after its label. For example, children reading "Total
        // users", "42", "Messages", "7" make stat("Total users") return "42".
        return t[t.indexOf(label) + 1]
    }

    /**
     * Looks up the TEXT entry in the analytics types array and returns its count. When no TEXT
     * entry exists yet it returns 0. The result is the baseline for the analytics row checked
     * later.
     */
    private fun textCount() = admin.adminAnalytics().getJSONArray("types").let { a -> (0 until a.length()).map { a.getJSONObject(it) }.firstOrNull { it.getString("type") == "TEXT" }?.getInt("count") ?: 0 }

    /** K131–K136: menu, dashboard, analytics, find users (name, status, role, pages), a user's panes, revoke, end, suspend. */
    @Test fun dashboardAnalyticsUsersAndActionsOnAUser() {
        // Tops the total up to 39, so that with Ann and Bob there are at least 41 users for the
        // paging steps. For example, 30 existing users add 9 fillers; with 39 or more,
        // coerceAtLeast(0) makes the repeat run zero times.
        repeat((39 - admin.adminStats().getInt("totalUsers")).coerceAtLeast(0)) { newUser("Filler$it") }
        openConsole()
        // The baseline is read after the fillers and before this test's own data. Each dashboard
        // figure below is therefore the baseline plus what the test adds: 2 users, 2 messages and
        // 1 direct chat.
        val base = admin.adminStats()
        val texts = textCount()
        val (annT, ann) = newUser("Ann Dash")
        val (bobT, bob) = newUser("Bob Dash")
        // Ann and Bob become friends, which Ann's Friends pane shows later.
        api(annT).friendRequest(bob.id)
        api(bobT).acceptFriend(api(bobT).friendRequests().first().id)
        val conv = api(annT).createDirect(bob.id)
        api(annT).sendText(conv, "hi bob", ann.id)
        api(annT).sendText(conv, "see you", ann.id)
        // Publishing a key as phone-1 gives Ann a device, which the Devices pane lists and Revoke
        // then removes.
        api(annT).publishPublicKey("pk-ann", "phone-1")

        menu("Dashboard")
        assertEquals("${base.getInt("totalUsers") + 2}", stat("Total users"))
        assertEquals("${base.getInt("messages") + 2}", stat("Messages"))
        assertEquals("${base.getInt("directChats") + 1}", stat("Direct chats"))
        back()
        menu("Analytics")
        see("Activity by hour")
        // The row text is built from the baseline TEXT count plus the two messages sent above.
        // performScrollToNode fails when no row matches, so the scroll itself is the check.
        scrollTo("TEXT  ·  ${texts + 2}")
        // Only the row's start is matched (substring), with the baseline call total; this test
        // places no calls.
        scrollTo("Total ${base.getInt("calls")}  ·", sub = true)
        back()

        menu("Users")
        // Lets the Users page's first load settle on the compose clock before the user count is
        // looked for.
        rule.mainClock.advanceTimeBy(500)
        val total = base.getInt("totalUsers") + 2
        see("$total users")
        filter("Next")
        see("Page 2")
        // On page 2 the Next button is disabled, which the test expects with the users it has set
        // up.
        rule.onNodeWithText("Next").assertIsNotEnabled()
        see("Search name, username or ID")
        rule.onNodeWithText("Search name, username or ID").performTextInput("Ann Dash")
        rule.mainClock.advanceTimeBy(500)
        // Searching by name narrows the list to exactly one user, and Bob must then be absent.
        see("1 users")
        assertTrue(!shown("Bob Dash"))
        row("Ann Dash")
        see("Public ID")
        see(ann.publicId)
        row("Friends"); see("Bob Dash")
        row("Chats"); see("see you")
        row("Devices"); see("Android"); see("ANDROID · ", sub = true)
        // Revoke, End and Suspend each open a dialog that asks for a reason. The confirm button is
        // taken from inside the dialog.
        tap("Revoke"); reason("lost phone"); dialog("Revoke")
        toast("Device revoked")
        // The API check shows the revoke reached the server and was not only reported by the
        // toast.
        assertEquals(0, admin.adminUserDetail(ann.id).getJSONArray("devices").length())
        tap("End"); reason("old session"); dialog("End")
        toast("Session ended")
        assertEquals(0, admin.adminUserDetail(ann.id).getJSONArray("sessions").length())
        // The revoke and end-session actions appear in Ann's activity pane, along with the typed
        // reason.
        row("Activity"); see("REVOKE_DEVICE"); see("lost phone"); see("REVOKE_SESSION")
        // The pane is expected to name the seeded admin as the one who invited Ann.
        row("Referrals"); see("Invited by ${Seed.ADMIN_NAME}")
        tap("Suspend"); reason("spam"); dialog("Suspend")
        toast("User suspended")
        see("USER · SUSPENDED")
        assertEquals("SUSPENDED", admin.adminUserDetail(ann.id).getJSONObject("user").getString("status"))

        // Back on the Users list, the Suspended chip should show Ann and hide Bob, who is still
        // active.
        back()
        see("Suspended")
        filter("Suspended")
        settle { shown("Ann Dash") && !shown("Bob Dash") }
        filter("All")
        // The Admins filter is expected to find exactly one user, the seeded admin. Suspending
        // that row is then refused with a message.
        filter("Admins")
        see("1 users")
        row("@${Seed.ADMIN_USERNAME} · ADMIN · ACTIVE")
        tap("Suspend"); reason("test"); dialog("Suspend")
        see("Admins can't be suspended")
    }

    /** K137–K140: referral tree, a user's chat read and decrypted, the reads in the audit log, reports resolved, dismissed, suspended. */
    @Test fun referralsConversationAuditAndReports() {
        val (annT, ann) = newUser("Ann Reads")
        val (bobT, bob) = newUser("Bob Reads")
        val code = api(annT).generateReferral()
        // Cy registers with Ann's referral code, which links Ann to Cy in the referral tree that
        // the console shows.
        val (cyT, cy) = api().register(code, "Cy Reads", "pw-Cy Reads", "")
        val conv = api(annT).createDirect(bob.id)
        // Message content shaped as an iv/ciphertext JSON pair, which the console shows as
        // encrypted. The ids of both copies are kept to match the audit entries for their
        // decryption.
        val sealed = """{"iv":"aXY=","ciphertext":"Y3Q="}"""
        val sealedIds = List(2) { api(annT).sendText(conv, sealed, ann.id).id }
        // A plain-text message alongside, so the thread holds both kinds.
        api(annT).sendText(conv, "plain hello", ann.id)
        // Three reports with distinct reasons, so each can be found by its reason later: Ann for
        // ABUSE, Cy for FRAUD and the admin for HARASSMENT.
        api(cyT).reportUser(ann.id, "ABUSE")
        api(bobT).reportUser(cy.id, "FRAUD")
        api(bobT).reportUser(admin.me()!!.id, "HARASSMENT")
        // Signing in after the data exists means the console loads all of it on first view.
        openConsole()

        menu("Referrals")
        see("codes ·", sub = true)
        scrollTo("Used by Cy Reads")
        // Tapping the code's "Used by" entry opens Cy's user page, recognised by its Public ID
        // field.
        tap("Used by Cy Reads")
        see("Cy Reads"); see("Public ID")
        // From Cy's Referrals pane, the inviter link leads back to Ann, whose own pane lists her
        // code as used by Cy.
        row("Referrals"); tap("Invited by Ann Reads")
        see("Ann Reads"); see("Public ID")
        row("Referrals"); see(code); see("Used by Cy Reads")
        // Opens Ann's chat with Bob in the admin's compliance view, where the sealed messages show
        // as encrypted.
        row("Chats")
        row("Bob Reads")
        see("Admin view — compliance access")
        see("Ann Reads · MEMBER")
        see("🔒 Encrypted")
        // Counts the DECRYPT_MESSAGE audit entries whose details name one of the two sealed
        // messages. The assertions expect 1 after a single Decrypt and 2 after Decrypt all.
        fun decrypted() = admin.adminAudit(action = "DECRYPT_MESSAGE").first.count { a -> sealedIds.any { a.getString("details") == "message $it" } }
        tapIn("Decrypt")
        // The server holds no key for these messages, so decrypting shows this notice instead of
        // plain text, yet the attempt is still counted in the audit log.
        see("End-to-end encrypted: the server has no key for this message")
        assertEquals(1, decrypted())
        tap("Decrypt all")
        toast("Decrypted")
        assertEquals(2, decrypted())
        back(); back()

        menu("Reports")
        see("Bob Reads reported ${Seed.ADMIN_NAME}")
        // Reads a report's current status through the API, picking it by its unique reason.
        fun status(reason: String) = admin.adminReports().first.first { it.getString("reason") == reason }.getString("status")
        // tapIn takes the first matching button each time, and the statuses checked show the
        // expected order. First comes the HARASSMENT report against the admin, where Suspend is
        // refused and Resolve closes it. Next comes FRAUD, dismissed. Last comes ABUSE, whose
        // Suspend suspends Ann.
        tapIn("Suspend"); dialog("Suspend")
        toast("Admins can't be suspended")
        tapIn("Resolve")
        settle { status("HARASSMENT") == "RESOLVED" }
        see("RESOLVED")
        tapIn("Dismiss")
        settle { status("FRAUD") == "DISMISSED" }
        see("DISMISSED")
        tapIn("Suspend")
        see("Suspend Ann Reads?"); see("Reported for: ABUSE")
        dialog("Suspend")
        toast("Suspended")
        assertEquals("SUSPENDED", admin.adminUserDetail(ann.id).getJSONObject("user").getString("status"))
        back()

        menu("Audit log")
        see("VIEW_MESSAGES")
        see("conversation $conv")
        // scrollTo fails when no entry with the action name exists, so each action taken above
        // must have been logged.
        for (a in listOf("DECRYPT_MESSAGE", "REPORT_RESOLVED", "REPORT_DISMISSED", "SUSPEND_USER")) scrollTo(a)
    }

    /** K141–K146: broadcast, config, groups, status posts, call log, CSV export. */
    @Test fun broadcastConfigGroupsStoriesCallsAndExport() {
        val (annT, ann) = newUser("Ann Mod")
        val (bobT, bob) = newUser("Bob Mod")
        val group = api(annT).createGroup("Crew Mod", listOf(bob.id))
        api(annT).createStory("sunny day mod")
        // initiateCall returns a pair whose first item is the call id. Bob accepts and Ann ends,
        // which leaves one finished audio call for the call log.
        val callId = api(annT).initiateCall(api(annT).createDirect(bob.id), video = false).first
        api(bobT).acceptCall(callId)
        api(annT).endCall(callId)
        // Setting stickerPacks to an empty list first makes sure the key exists to be edited on
        // the Config page.
        admin.adminSetConfig("stickerPacks", "[]")
        openConsole()

        menu("Broadcast")
        rule.onNodeWithText("Title").performTextInput("News")
        rule.onNodeWithText("Message").performTextInput("Hello everyone")
        tap("Send broadcast")
        see("Send to all users?")
        dialog("Send")
        toast("Broadcast sent")
        // Bob's notifications show the broadcast reached other users, not only that the toast
        // appeared.
        assertTrue(api(bobT).notifications().any { it.title == "News" && it.body == "Hello everyone" })
        see("BROADCAST")
        back()

        menu("Config")
        tap("stickerPacks")
        val packs = """[{"id":"p1","name":"Cats","stickers":["https://chat.example/c1.png"]}]"""
        // Replaces the dialog field's whole text with the JSON, rather than appending to the old
        // value.
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement(packs)
        dialog("Save")
        toast("Saved")
        assertEquals(packs, admin.adminConfig().getString("stickerPacks"))
        // Once saved, the new pack is what Bob's sticker list returns.
        assertEquals(listOf("Cats"), api(bobT).stickers().map { it.name })
        tap("Add setting")
        rule.onNodeWithText("Key").performTextInput("motd")
        rule.onNodeWithText("Value").performTextInput("Hello crew")
        dialog("Save")
        see("motd"); see("Hello crew")
        back()

        menu("Groups")
        // The group holds Ann and Bob and has no messages.
        see("2 members · 0 messages")
        row("Crew Mod")
        see("Ann Mod · ADMIN")
        back()
        tap("Delete")
        see("Delete “Crew Mod”?")
        dialog("Delete")
        toast("Deleted")
        assertTrue(admin.adminGroups().none { it.getString("id") == group })
        // After the deletion the group list is expected to show its empty state.
        see("No groups")
        back()

        menu("Status posts")
        // Ann's story is listed as a TEXT post with no views.
        see("TEXT · sunny day mod · 0 views")
        tap("Remove")
        toast("Removed")
        assertTrue(admin.adminStories().none { it.getString("content") == "sunny day mod" })
        back()

        menu("Call log")
        see("Bob Mod")
        see("AUDIO · ", sub = true)
        // Tapping the caller's name opens that user's page, recognised by its Public ID field.
        tap("Ann Mod")
        see("Public ID")
        back(); back()

        menu("Export")
        tap("Export users.csv")
        // The second item of the pair from adminUsers is the number of users the export is
        // expected to show.
        val users = admin.adminUsers().second
        see("$users rows")
        see(ann.publicId, sub = true)
        tap("Share")
        // Share starts a chooser. The intent it wraps under EXTRA_INTENT carries the CSV as
        // EXTRA_TEXT.
        val sent = shadowOf(rule.activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val csv = sent.getStringExtra(Intent.EXTRA_TEXT)!!
        // One more non-blank line than users, the header: 50 users give 51 lines.
        assertEquals(users + 1, csv.lines().count { it.isNotBlank() })
        // Rows start with the user id and a comma, and Ann's row also carries her name.
        assertTrue(csv.lines().any { it.startsWith(ann.id + ",") && "Ann Mod" in it })
    }
}
