/*
 * Drives one chat thread through MainActivity against ChatServer. openChat registers a numbered
 * Ann and Ben (or a group), runs an optional setUp hook and Ben's opening messages through the
 * API, then signs Ann in and opens the thread. Each test acts as Ann in the UI and checks the
 * result through Ben's or Ann's Api, or in the server's Store, polling with helpers that idle
 * Compose and the main looper. Network loss is simulated by both the shadow ConnectivityManager
 * and reachable flags, restored in finally blocks. The FileProvider cache is cleared before each
 * test and the application Session expired after it, so each test starts with fresh roots and its
 * own hub connection.
 */
package com.norneren.chat.thread

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performScrollTo
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.core.content.FileProvider
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import com.norneren.chat.NorneRenChatApplication
import org.robolectric.Shadows.shadowOf
import com.norneren.chat.MainActivity
import com.norneren.chat.data.Api
import com.norneren.chat.data.ChatMessage
import com.norneren.chat.data.E2ee
import com.norneren.chat.data.User
import com.norneren.chat.effectsOnMainThread
import com.norneren.chat.stubs.ChatServer
import com.norneren.chat.stubs.Seed
import com.norneren.chat.stubs.Store
import org.robolectric.shadows.ShadowToast
import com.norneren.chat.stubs.Realtime
import com.norneren.chat.ui.LIVE_PREFIX
import com.norneren.chat.ui.pollContent
import android.net.ConnectivityManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The chat thread from the app's start (MainActivity): Ann signs in, opens her chat with Ben, and Ben's side is read through the API. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ChatThreadTest {
    companion object {
        @BeforeClass @JvmStatic fun startServer() = ChatServer.ensureStarted()
        /**
         * Static so that names stay unique across the per-test instances JUnit creates.
         */
        private var n = 0
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>().effectsOnMainThread()

    /** FileProvider keeps its roots in a static cache, which would keep an earlier test's cache dir. */
    @org.junit.Before fun forgetFileProviderRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    /**
     * Pairs an Api bound to one user's token with that user, so each side can act and read on its
     * own.
     */
    private class Side(val api: Api, val user: User)
    private lateinit var ann: Side
    private lateinit var ben: Side
    /**
     * Set by openChat and used by benSees and by the setUp hooks.
     */
    private lateinit var convId: String

    // Each test's app closes its hub connection, so the next one can connect.
    @After fun closeHub() = (rule.activity.application as NorneRenChatApplication).session.expireLocal()

    /**
     * Logs in as the seeded admin for each new user to get a referral code, then registers with
     * password "secret-" plus the name.
     */
    private fun newUser(name: String): Side {
        val admin = Api { null }.login(Seed.ADMIN_USERNAME, Seed.ADMIN_PASSWORD).first
        val (token, user) = Api { null }.register(Api { admin }.generateReferral(), name, "secret-$name", "")
        return Side(Api { token }, user)
    }

    /**
     * Matches a substring, so it also accepts text inside a longer label, such as a tick after a
     * time.
     */
    private fun waitFor(text: String) = rule.waitUntilAtLeastOneExists(hasText(text, substring = true), 30_000)
    // The thread runs its work on the main dispatcher; idling lets it run between checks.
    private fun waitUntil(what: () -> Boolean) = rule.waitUntil(30_000) { rule.waitForIdle(); what() }
    /**
     * Taking the first of all matches avoids the failure that a single-node finder gives when the
     * text appears in more than one node.
     */
    private fun click(text: String) = rule.onAllNodesWithText(text).onFirst().performClick()
    /** Waits for [text] that work posted to the main looper brings. */
    private fun shows(text: String) = waitUntil { shadowOf(android.os.Looper.getMainLooper()).idle(); rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Scrolls the entry into view first, because sheet and menu items can be off-screen.
     */
    private fun action(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    private fun menu(text: String) { rule.onNodeWithContentDescription("More").performClick(); action(text) }
    private fun longPress(text: String) = rule.onAllNodesWithText(text).onFirst().performTouchInput { longClick() }
    /**
     * Messages as Ben's side reads them from the server, so content may still be sealed.
     */
    private fun benSees(): List<ChatMessage> = ben.api.messages(convId, ben.user.id)

    /** New Ann and Ben with a direct chat ([before] is what Ben says first); Ann signs in and opens it. */
    private fun openChat(vararg before: String, benKeys: Boolean = false, group: Boolean = false, setUp: () -> Unit = {}) {
        // n is bumped before the names are built, so Ann1's password is secret-Ann1 and the
        // sign-in below matches it.
        n++
        ann = newUser("Ann$n"); ben = newUser("Ben$n")
        convId = if (group) ann.api.createGroup("Crew$n", listOf(ben.user.id)) else ann.api.createDirect(ben.user.id)
        // The hook runs after the conversation exists, so it can use convId, and before Ben's
        // opening texts.
        setUp()
        before.forEach { ben.api.sendText(convId, it, ben.user.id) }
        // The sealed-send test relies on Ben's keys being set up here, before Ann signs in.
        if (benKeys) E2ee.ensure(rule.activity, ben.api, ben.user.id)
        click("Sign in")
        rule.onNodeWithText("ID or username").performTextInput(ann.user.publicId)
        rule.onNodeWithText("Password").performTextInput("secret-Ann$n")
        click("  Sign in")
        val row = if (group) "Crew$n" else "Ben$n"
        waitFor(row)
        // Waits for the offline banner to go, so the hub is connected before the thread opens.
        rule.waitUntilDoesNotExist(hasText("You're offline"), 30_000)
        click(row)
        waitFor("Type a message...")
        // When Ben sent anything, the last of it must be shown before the test goes on.
        before.lastOrNull()?.let(::waitFor)
    }

    private fun type(text: String) = rule.onNode(hasSetTextAction()).performTextInput(text)
    /**
     * Typing then tapping Send is the whole send path; the tick or Ben's copy is awaited by each
     * test.
     */
    private fun send(text: String) { type(text); rule.onNodeWithContentDescription("Send").performClick() }

    @Test fun sendTextSealedAndReadableByTheOther() {
        openChat(benKeys = true)
        send("hello Ben")
        waitUntil { benSees().isNotEmpty() }
        val got = benSees().single()
        // The server copy must look encrypted, not plain text.
        assertTrue(E2ee.looksEncrypted(got.content))
        // Both users share this one device context, so Ben's keys are made active to open the
        // message, and Ann's are restored before the UI check.
        E2ee.activateUser(rule.activity, ben.user.id)
        assertEquals("hello Ben", E2ee.open(rule.activity, got, ben.user.id).content)
        E2ee.activateUser(rule.activity, ann.user.id)
        waitFor("hello Ben")
    }

    @Test fun draftKeptOnLeaving() {
        openChat()
        type("half a thought")
        rule.onNodeWithContentDescription("Back").performClick()
        click("Ben$n")
        waitFor("half a thought")
    }

    @Test fun replyByLongPress() {
        openChat("question?")
        longPress("question?")
        action("Reply")
        waitFor("Replying to")
        send("answer")
        waitUntil { benSees().size == 2 }
        // Ben's question is the first message, so the answer's replyToId must equal its id.
        assertEquals(benSees().first().id, benSees().last().replyToId)
    }

    /** E41: after the pick (and after an emoji) the caret stands at the end, so the next words follow. */
    @Test fun mentionAMember() {
        // A group is used so the mention list has members to offer.
        openChat(group = true)
        type("hi @")
        waitFor("@all  Notify everyone")
        // The two leading spaces pick the member row in the suggestion list rather than other text
        // containing the name.
        rule.onNode(hasText("  Ben$n", substring = true)).performClick()
        type("and ")
        rule.onNodeWithContentDescription("Emoji").performClick()
        click("😂")
        type("!")
        rule.onNodeWithContentDescription("Send").performClick()
        // The mention is written with Ben's username, or his public id when the username is blank,
        // and the emoji and "!" must follow it in typing order.
        waitUntil { benSees().any { it.content == "hi @${ben.user.username.ifBlank { ben.user.publicId }} and 😂!" } }
    }

    @Test fun silentSend() {
        openChat()
        type("shh")
        rule.onNodeWithContentDescription("Silent send").performClick()
        rule.onNodeWithContentDescription("Send").performClick()
        waitUntil { benSees().isNotEmpty() }
        // single() also checks that only the one message arrived.
        assertTrue(benSees().single().silent)
    }

    @Test fun scheduleInOneHour() {
        openChat()
        type("later")
        rule.onNodeWithContentDescription("Schedule message").performClick()
        click("In 1 hour")
        // The toast proves the schedule was accepted, and Ben must have received nothing yet.
        waitUntil { ShadowToast.getTextOfLatestToast()?.startsWith("Scheduled for") == true }
        assertTrue(benSees().isEmpty())
    }

    @Test fun editMine() {
        openChat()
        send("tpyo")
        waitUntil { benSees().isNotEmpty() }
        // The tick is awaited so the message is confirmed by the server before it is edited.
        waitFor("✓")
        longPress("tpyo")
        action("Edit")
        // The edit field is the text field that holds the old text.
        rule.onAllNodes(hasSetTextAction() and hasText("tpyo")).onFirst().performTextReplacement("typo")
        click("Save")
        waitUntil { benSees().single().let { it.content == "typo" && it.edited } }
    }

    @Test fun deleteForEveryoneAndForMe() {
        openChat("from Ben")
        send("oops")
        waitUntil { benSees().size == 2 }
        waitFor("✓")
        longPress("oops")
        action("Delete for everyone")
        // Delete for everyone must leave only Ben's own message on his side.
        waitUntil { benSees().map { it.content } == listOf("from Ben") }
        longPress("from Ben")
        action("Delete for me")
        rule.waitUntil(15_000) { rule.onAllNodesWithText("from Ben").fetchSemanticsNodes().isEmpty() }
        // Delete for me hides Ben's message only for Ann; Ben still has it.
        assertEquals(1, benSees().size)
    }

    @Test fun reactWithEmoji() {
        openChat("nice")
        longPress("nice")
        click("❤️")
        // Reactions are keyed by the reacting user's id.
        waitUntil { benSees().single().reactions[ann.user.id] == "❤️" }
    }

    @Test fun forwardToAnotherChat() {
        lateinit var cy: Side
        // The hook creates Cy and Ann's direct chat with Cy, so Cy is offered as a forward target;
        // cy is assigned inside the hook, hence lateinit.
        openChat("pass it on") { cy = newUser("Cy$n"); ann.api.createDirect(cy.user.id) }
        longPress("pass it on")
        action("Forward")
        click("Cy$n")
        // Any last message in Cy's conversations shows that the forward arrived.
        waitUntil { cy.api.conversations(myId = cy.user.id).any { it.lastMessage != null } }
    }

    @Test fun starThenOpenFromChatInfo() {
        openChat("keep this")
        longPress("keep this")
        action("Star")
        waitUntil { ann.api.starredMessages().any { it.content == "keep this" } }
        click("Ben$n")
        waitFor("Contact info")
        waitFor("Starred messages")
        rule.onAllNodesWithText("keep this").onFirst().performScrollTo().performClick()
        waitFor("Type a message...")
    }

    @Test fun mediaMessageShowsItsBubble() {
        // The media message is sent before Ann signs in, so its bubble is there when the thread
        // opens.
        openChat { ben.api.sendMedia(convId, "DOCUMENT", "", "/uploads/notes.pdf", ben.user.id, fileName = "notes.pdf") }
        waitFor("notes.pdf")
    }

    @Test fun translateMessage() {
        openChat("bonjour")
        longPress("bonjour")
        action("Translate")
        // The translated text is expected with the globe prefix.
        waitFor("🌐 bonjour")
    }

    @Test fun keepDisappearingMessage() {
        // 3600 seconds gives the chat a one-hour disappearing timer, so messages offer Keep.
        openChat("poof") { ann.api.setDisappearing(convId, 3600) }
        // A keep the server never got says so, and Keep stays offered.
        try { ChatServer.reachable = false; longPress("poof"); action("Keep"); waitUntil { ShadowToast.showedToast("Could not keep") } } finally { ChatServer.reachable = true }
        longPress("poof")
        action("Keep")
        // With the server reachable again the second Keep must set the keep flag on Ben's copy.
        waitUntil { benSees().single().keep }
    }

    @Test fun multiSelectDelete() {
        openChat("one", "two")
        longPress("one")
        action("Select")
        click("two")
        rule.onNodeWithContentDescription("Delete selected").performClick()
        // Both selected messages must leave the thread within 15 seconds.
        rule.waitUntil(15_000) { rule.onAllNodesWithText("one").fetchSemanticsNodes().isEmpty() && rule.onAllNodesWithText("two").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun searchInChat() {
        openChat("apple", "banana")
        menu("Search")
        // The search bar is taken as the first text field on screen, ahead of the composer.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("ban")
        rule.waitUntil(15_000) { rule.onAllNodesWithText("apple").fetchSemanticsNodes().isEmpty() }
        waitFor("banana")
    }

    @Test fun pinMessage() {
        openChat("important")
        longPress("important")
        action("Pin")
        // The pinned bar shows the message with the pin prefix.
        waitFor("📌 important")
    }

    @Test fun quickReplyChip() {
        openChat("thanks for dinner")
        // The quick reply chip for the incoming message is taken to read "Thanks!".
        click("Thanks!")
        waitUntil { benSees().any { it.content == "Thanks!" } }
    }

    @Test fun seenTicksShown() {
        // Ann's message is sent and read by Ben through the API before Ann signs in, so the double
        // tick must show on opening.
        openChat { ann.api.sendText(convId, "read me", ann.user.id); ben.api.markRead(convId) }
        waitFor("read me")
        waitFor("✓✓")
    }

    @Test fun failedSendRetried() {
        // Ben blocks Ann first so her send fails; after the unblock, Retry must deliver it.
        openChat { ben.api.blockUser(ann.user.id) }
        send("let me in")
        waitFor("Not sent")
        ben.api.unblock(ann.user.id)
        click("⚠ Not sent · Retry")
        waitUntil { benSees().any { it.content == "let me in" } }
    }

    @Test fun offlineSendDeliveredWhenBackOnline() {
        openChat()
        val session = (rule.activity.application as NorneRenChatApplication).session
        val network = shadowOf(rule.activity.getSystemService(ConnectivityManager::class.java))
        try {
            network.setDefaultNetworkActive(false)
            Realtime.reachable = false
            // Waits until the Session itself reports disconnected, so the send below has to be
            // queued.
            rule.waitUntil(30_000) { rule.waitForIdle(); !session.connected }
            send("sent from the tunnel")
            // The clock mark shows the message as pending, and the server must not have it yet.
            waitFor("🕓")
            assertTrue(benSees().isEmpty())
        } finally {
            network.setDefaultNetworkActive(true)
            Realtime.reachable = true
        }
        // After both flags are restored, the queued message must reach Ben within 20 seconds.
        rule.waitUntil(20_000) { rule.waitForIdle(); benSees().any { it.content == "sent from the tunnel" } }
    }

    @Test fun chatInfoShowsContact() {
        openChat()
        click("Ben$n")
        // Tapping the name in the header opens the contact page, which shows Ben's public id.
        waitFor("ID: ${ben.user.publicId}")
        rule.onNodeWithContentDescription("Back").performClick()
        waitFor("Type a message...")
    }

    @Test fun disappearingTimer() {
        openChat()
        menu("Disappearing messages")
        click("○ 24 hours")
        // 86_400 is 24 × 3600 seconds, the value the "24 hours" choice must store.
        waitUntil { ann.api.conversations(myId = ann.user.id).single { it.id == convId }.disappearingSeconds == 86_400 }
        waitFor("Disappearing: 24 hours")
    }

    @Test fun wallpaperAndSoundFromChatInfo() {
        openChat()
        click("Ben$n")
        action("Wallpaper: Default")
        click("Mint")
        // Each choice is checked in Ann's stored conversation settings, so the wallpaper and sound
        // are saved on the server.
        waitUntil { ann.api.conversations(myId = ann.user.id).single { it.id == convId }.wallpaper == "#FFE7F6EC" }
        action("Notification sound: Default")
        click("Chime")
        waitUntil { ann.api.conversations(myId = ann.user.id).single { it.id == convId }.notifSound == "chime" }
    }

    /** Scrolled up, a new message from Ben is counted on the jump button, which brings the latest back. */
    @Test fun newMessageCounterJumpsToLatest() {
        // Thirty messages from Ben give the list enough length to scroll.
        openChat(*Array(30) { "old $it" })
        // Swiping down scrolls toward older messages, which brings up the jump button.
        repeat(3) { rule.onAllNodes(hasScrollToIndexAction()).onFirst().performTouchInput { swipeDown() } }
        waitFor("↓")
        ben.api.sendText(convId, "fresh news", ben.user.id)
        // The new message while scrolled up must raise the count on the button to 1.
        waitFor("↓ 1")
        click("↓ 1")
        waitFor("fresh news")
        // After the jump, the new message must be on screen, not just in the tree.
        rule.onNodeWithText("fresh news").assertIsDisplayed()
    }

    @Test fun exportChatShares() {
        openChat("for the record")
        menu("Export chat")
        // nextStartedActivity returns started intents one by one and null when none are left,
        // which ends the sequence.
        val app = shadowOf(rule.activity.application)
        // The start's notification-permission request may come first.
        waitUntil { generateSequence { app.nextStartedActivity }.any { it.action == Intent.ACTION_CHOOSER } }
    }

    @Test fun blockAfterConfirm() {
        openChat()
        menu("Block")
        waitFor("Block Ben$n?")
        click("Block")
        // The block is checked on the server, after the confirm dialog's Block button.
        waitUntil { ann.api.blockedUsers().any { it.id == ben.user.id } }
    }

    @Test fun reportWithReason() {
        openChat()
        menu("Report")
        click("○ Harassment")
        click("Report")
        val admin = Api { Api { null }.login(Seed.ADMIN_USERNAME, Seed.ADMIN_PASSWORD).first }
        // The report must name Ben as the reported user with the chosen reason as the server
        // stores it.
        waitUntil { admin.adminReports().first.any { it.optJSONObject("reported")?.optString("id") == ben.user.id && it.optString("reason") == "HARASSMENT" } }
    }

    /** From the attach sheet: a gallery pick goes through the editor and reaches Ben as a photo. */
    @Test fun galleryPhotoSentThroughTheEditor() {
        openChat()
        rule.onNodeWithContentDescription("Attach").performClick()
        click("Gallery")
        // A real 4 by 2 JPEG is built, so the editor gets image data it can decode.
        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        val uri = FileProvider.getUriForFile(rule.activity, "com.norneren.chat.files", File(rule.activity.filesDir, "beach.jpg").apply { writeBytes(jpeg) })
        // The shadow content resolver serves the FileProvider URI only through this registered
        // stream.
        shadowOf(rule.activity.application.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(jpeg) }
        val shadow = shadowOf(rule.activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitFor("Add a caption")
        rule.onNodeWithText("Add a caption").performTextInput("Beach")
        // The last Send on screen is taken as the editor's Send, not the thread's.
        rule.onAllNodesWithContentDescription("Send").onLast().performClick()
        waitUntil { benSees().any { it.type == "IMAGE" && it.content == "Beach" } }
    }

    /** The menu's betting dialogs in this (bookie) build: the rate card, the charts, and the rates manager sending the card to the chat. */
    @Test fun rateCardAndRatesManagerFromTheMenu() {
        // Each dialog opens from the thread's More menu; the rate card and charts are checked by
        // their text, and the rates manager by a message reaching Ben.
        openChat()
        menu("🍁 Official Rate Card")
        waitFor("1:100")
        click("Close")
        // The charts' load waits behind the stand-in's lock until the dialog is drawn (as MatkaScreensTest.opening).
        synchronized(Store) { menu("📊 Charts"); waitFor("Gali") }
        // shows idles the main looper between checks, because the chart lists are posted there.
        shows("KARNATAKA DAY")
        click("Starline")
        shows("STARLINE 09:00 PM")
        click("Close")
        menu("👑 Manage Rates & Timings")
        waitFor("Send Rate Card to Chat")
        action("Send Rate Card to Chat")
        // Sending the card must put a message on Ben's side.
        waitUntil { benSees().isNotEmpty() }
    }

    /**
     * From the attach sheet: F67 a poll reaches Ben; F68 the current location (the device's last fix), then a live
     * share sending each new fix until stopped. (Here on the default screen: on a tall one a dialog of text fields may never get idle.)
     */
    @Test fun pollAndLocationFromTheAttachSheet() {
        // One thread covers the poll, then a single location, then a live share with a second fix
        // and its stop.
        openChat()
        rule.onNodeWithContentDescription("Attach").performClick()
        click("Poll")
        // Each text field is found by its label and filled in turn.
        listOf("Question" to "Dinner?", "Option 1" to "Dal", "Option 2" to "Rice").forEach { (field, text) ->
            rule.onNode(hasSetTextAction() and hasText(field)).performTextInput(text)
        }
        click("Send")
        // The poll's content must equal what pollContent builds from the same question and
        // options.
        waitUntil { benSees().any { it.type == "POLL" && it.content == pollContent("Dinner?", listOf("Dal", "Rice")) } }
        shadowOf(rule.activity.application).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = rule.activity.getSystemService(android.location.LocationManager::class.java)
        // Location permission and an enabled GPS provider are needed before any fix can be read.
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true)
        // Each fix has the given latitude, a fixed longitude and the current time.
        fun fix(lat: Double) = shadowOf(lm).simulateLocation(android.location.Location(android.location.LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = 72.87; time = System.currentTimeMillis() })
        // The sheet's tile is the last "Location" once a location bubble shows.
        fun locationChoices() { rule.onNodeWithContentDescription("Attach").performClick(); rule.onAllNodesWithText("Location").onLast().performClick() }
        fun location(choice: String) { locationChoices(); click(choice) }
        // The first fix is set before sending, so a last fix is there for "Send current location".
        fix(19.07)
        location("Send current location")
        waitUntil { benSees().any { it.type == "LOCATION" } }
        location("Share live location for 15 min")
        waitUntil { benSees().any { it.type == "LOCATION" && it.content.startsWith(LIVE_PREFIX) } }
        fix(19.2)
        // Reads Ann's live location from the server's Store for this conversation; null until a
        // share is running.
        val shared = { Store.conversations.getValue(convId).members.getValue(ann.user.id).liveLocation?.getDouble("lat") }
        // The second fix must reach the server through the running live share.
        waitUntil { shared() == 19.2 }
        location("Stop sharing live location")
        locationChoices()
        waitFor("Send current location")
        // After stopping, the sheet must offer sending again and no longer offer stopping.
        assertEquals(0, rule.onAllNodesWithText("Stop sharing live location").fetchSemanticsNodes().size)
    }
}
