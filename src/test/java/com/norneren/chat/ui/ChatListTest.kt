/*
 * Runs MainActivity's Chats tab under Robolectric against ChatServer. Each test seeds users and
 * incoming messages through the api fixture, then drives the Compose UI with clicks, long presses
 * and typing. It checks results on screen with waitFor and gone, or on the server through
 * api(myToken).conversations. Every test must call setUp first, since it creates the signed-in
 * user that the later steps and API checks depend on.
 */
package com.norneren.chat.ui

import android.content.Intent
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.norneren.chat.Fixtures.api
import com.norneren.chat.Fixtures.newUser
import com.norneren.chat.Fixtures.signIn
import com.norneren.chat.Fixtures.waitFor
import com.norneren.chat.MainActivity
import com.norneren.chat.NorneRenChatApplication
import com.norneren.chat.data.User
import com.norneren.chat.effectsOnMainThread
import com.norneren.chat.stubs.ChatServer
import com.google.zxing.RGBLuminanceSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The Chats tab from MainActivity against the chat server replacement. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ChatListTest {
    companion object {
        /**
         * Runs once before the first test of the class, so every test in it talks to the same
         * ChatServer.
         */
        @BeforeClass @JvmStatic fun startServer() = ChatServer.ensureStarted()
        /**
         * Lives in the companion, so it keeps counting across the fresh instance JUnit makes for
         * each test. In a run's first setUp with Ann and Ben, the names become Me1, Ann2 and Ben3,
         * so no name repeats between tests.
         */
        private var n = 0
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>().effectsOnMainThread()

    /** Drops the signed-in socket, so it does not keep polling the hub after the test. */
    @After fun disconnect() = (rule.activity.application as NorneRenChatApplication).session.expireLocal()

    /**
     * Both are set only by setUp. A test that reads them before calling it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var me: User
    private lateinit var myToken: String

    /** Me plus one chat per (peer, text): the peer wrote me the text. */
    private fun setUp(vararg chats: Pair<String, String>) {
        // newUser returns the token first and the User second. The token is kept so tests can
        // query the server as me.
        newUser("Me${++n}").let { myToken = it.first; me = it.second }
        for ((peer, text) in chats) {
            // Each peer is a separate new user. It opens a direct chat with me and sends the text
            // as itself, so the text arrives in my list as one incoming message.
            val (token, user) = newUser("$peer${++n}")
            api(token).sendText(api(token).createDirect(me.id), text, user.id)
        }
        // Signing in comes after seeding, so the list's first load already holds every chat.
        rule.signIn(me)
        // Waits for the last pair's text because chats are sent in argument order. Calling setUp
        // with no pairs would throw NoSuchElementException from last().
        rule.waitFor(chats.last().second)
    }

    /**
     * Matches by substring, so a chat row is found from its message preview. The long press opens
     * the row's menu, which menu() then picks from.
     */
    private fun longPress(text: String) = rule.onNodeWithText(text, substring = true).performTouchInput { longClick() }
    private fun menu(item: String) = rule.onNodeWithText(item).performClick()
    /**
     * Polls for up to 30 s until no node contains the text, and throws ComposeTimeoutException if
     * it is still there.
     */
    private fun gone(text: String) = rule.waitUntil(30_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty() }

    @Test fun listShowsPreviewsUnreadAndFilters() {
        setUp("Ann" to "hello from ann", "Ben" to "ben here")
        // Matches the exact text "1", meaning one badge per peer chat, each holding one unread
        // message.
        assertEquals(2, rule.onAllNodes(hasText("1")).fetchSemanticsNodes().size)
        rule.onNodeWithText("👑S").assertExists() // the pinned bookie chat's initials: whole characters
        // The group has no other members and the message is sent by me. It therefore shows in the
        // Groups filter but not under Unread, as the later steps check.
        api(myToken).sendText(api(myToken).createGroup("Book club", emptyList()), "group hi", me.id)
        // Several nodes read "Groups", so the first one is clicked.
        rule.onAllNodesWithText("Groups")[0].performClick()
        rule.waitFor("group hi", substring = true)
        gone("ben here")
        rule.onNodeWithText("Unread").performClick()
        rule.waitFor("ben here")
        gone("group hi")
    }

    @Test fun createFolderAndFilterByIt() {
        setUp("Cal" to "cal says hi")
        rule.onNodeWithText("+ Folder").performClick()
        rule.onNodeWithText("Folder name").performTextInput("Work")
        rule.onNodeWithText("Create").performClick()
        rule.waitFor("📁 Work")
        rule.onNodeWithText("📁 Work").performClick()
        rule.waitFor("No chats yet")
    }

    @Test fun pinMuteArchiveAndDelete() {
        setUp("Dan" to "dan msg", "Eve" to "eve msg")
        longPress("dan msg"); menu("Pin chat")
        // Waits for exactly two pins. Dan's row is pinned, and Eve's row stays unpinned.
        rule.waitUntil(30_000) { rule.onAllNodes(hasText("📌")).fetchSemanticsNodes().size == 2 } // and the pinned bookie chat
        rule.onNodeWithText("Favourites").performClick()
        // Favourites keeps only pinned chats, so Eve's row goes.
        gone("eve msg")
        rule.onNodeWithText("All").performClick()
        longPress("eve msg"); menu("Mute")
        rule.waitFor("🔕")
        longPress("eve msg"); menu("Archive")
        rule.waitFor("Archived (1)")
        rule.onNodeWithText("Archived (1)").performClick()
        rule.waitFor("eve msg")
        rule.onNodeWithText("← Archived chats").performClick()
        longPress("dan msg"); menu("Delete chat")
        // Confirms the dialog opened by "Delete chat". Without this the row would stay.
        rule.onNodeWithText("Delete").performClick()
        gone("dan msg")
    }

    @Test fun lockWithPinThenUnlock() {
        setUp("Fay" to "fay secret")
        longPress("fay secret"); menu("Lock chat")
        rule.onNodeWithText("PIN").performTextInput("1234")
        rule.onNodeWithText("OK").performClick()
        rule.waitFor("🔒 Locked chat")
        // Checks the lock on the server too. single() also fails unless the API lists exactly one
        // conversation for me.
        assertTrue(api(myToken).conversations(myId = me.id).single().chatLocked)
        rule.onNodeWithText("🔒 Locked chat").performClick()
        rule.onNodeWithText("PIN").performTextInput("9999")
        rule.onNodeWithText("OK").performClick()
        // Lets the UI settle so the toast from the wrong PIN is posted before it is read.
        rule.waitForIdle()
        assertEquals("Wrong PIN", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithText("PIN").performTextInput("1234")
        rule.onNodeWithText("OK").performClick()
        // The right PIN closes the prompt, whose text contains "Enter PIN".
        gone("Enter PIN")
    }

    @Test fun newChatById() {
        setUp("Gus" to "gus hey")
        // Hal gets no chat with me and has to be found by his public ID.
        val (_, hal) = newUser("Hal${++n}")
        rule.onNodeWithContentDescription("Add").performClick()
        rule.onNodeWithText("New chat").performClick()
        rule.onNodeWithText("Type or paste a Nimbus ID").performTextInput(hal.publicId)
        rule.waitFor(hal.fullName)
        rule.onNodeWithText(hal.fullName).performClick()
        // Polls the server until a direct chat with Hal exists, showing that tapping the result
        // created the chat.
        rule.waitUntil(30_000) { api(myToken).conversations(myId = me.id).any { it.otherUser?.id == hal.id } }
    }

    /** D22: Enter ID's search sheet opens the chat with a friend's pasted ID; an unknown ID gives a toast. */
    @Test fun enterIdOpensTheChatOrSaysNoUser() {
        setUp("Ike" to "ike hey")
        val (palToken, pal) = newUser("Pal${++n}")
        api(palToken).friendRequest(me.id)
        api(myToken).acceptFriend(api(myToken).friendRequests().single().id)
        fun enterId(id: String) {
            rule.onNodeWithContentDescription("Add").performClick()
            rule.onNodeWithText("Enter ID").performClick()
            rule.onNodeWithText("User ID").performTextInput(id)
            rule.onNodeWithText("Start chat").performClick()
        }
        enterId("NOSUCH$n")
        // Calls waitForIdle inside each poll so pending UI work, including the toast, runs before
        // the check.
        rule.waitUntil(30_000) { rule.waitForIdle(); ShadowToast.getTextOfLatestToast() == "No user found for NOSUCH$n" }
        enterId(pal.publicId)
        // The message input placeholder shows that a chat screen opened, not just the list.
        rule.waitFor("Type a message...")
        rule.waitFor(pal.fullName)
        assertTrue(api(myToken).conversations(myId = me.id).any { it.otherUser?.id == pal.id })
    }

    @Test fun searchFindsAChatAndSavedMessagesOpens() {
        setUp("Ivy" to "ivy note", "Jon" to "jon note")
        rule.onNodeWithText("Search chats").performTextInput("Ivy")
        gone("jon note")
        rule.waitFor("ivy note")
        // Saved opens my own saved chat, whose title is my full name.
        rule.onNodeWithText("Saved").performClick()
        rule.waitFor("Type a message...")
        rule.waitFor(me.fullName)
    }

    @Test fun myIdCardQrDecodesToMyId() {
        setUp("Kim" to "kim hi")
        // The last node labelled "Profile" is clicked.
        rule.onAllNodesWithText("Profile").let { it[it.fetchSemanticsNodes().size - 1].performClick() }
        rule.onNodeWithContentDescription("My QR code").performClick()
        rule.waitFor("Friends can scan this code to add you.")
        // Renders the QR with the same qrImageBitmap function the screen uses, rather than
        // capturing the screen, and then decodes that bitmap.
        val bmp = qrImageBitmap(me.publicId)!!.asAndroidBitmap()
        // getPixels writes ARGB ints row by row with a stride of the width, which is the layout
        // RGBLuminanceSource reads.
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        assertEquals("TRINGCHAT:${me.publicId}", decodeQr(RGBLuminanceSource(bmp.width, bmp.height, px)))
        rule.onNodeWithText("Save").performScrollTo().performClick()
        assertEquals("QR saved to gallery", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithText("Share").performScrollTo().performClick()
        // Takes started activities one by one until a chooser intent appears. If none is found,
        // the sequence ends at null and first throws NoSuchElementException.
        val chooser = generateSequence { shadowOf(rule.activity.application).nextStartedActivity }.first { it.action == Intent.ACTION_CHOOSER }
        // The share text is inside the intent wrapped by the chooser, not on the chooser itself.
        assertTrue(chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!.contains(me.publicId))
    }

    @Test fun offlineBannerOnAFailedLoadAndRetryRecovers() {
        setUp("Lea" to "lea hi")
        // First makes sure no offline banner is left from loading, so the banner seen next comes
        // from the toggle below.
        rule.waitUntilDoesNotExist(hasText("You're offline"), 30_000)
        try {
            ChatServer.reachable = false
            rule.waitFor("You're offline")
        } finally {
            ChatServer.reachable = true
        }
        // Retry runs while the server is reachable again, so the banner must go and the chat must
        // reload.
        rule.onNodeWithText("Retry").performClick()
        rule.waitUntilDoesNotExist(hasText("You're offline"), 30_000)
        rule.waitFor("lea hi")
    }
}
