package com.norneren.chat.media

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.core.content.FileProvider
import com.norneren.chat.MainActivity
import com.norneren.chat.NorneRenChatApplication
import com.norneren.chat.data.Api
import com.norneren.chat.data.ChatMessage
import com.norneren.chat.data.E2ee
import com.norneren.chat.data.User
import com.norneren.chat.effectsOnMainThread
import com.norneren.chat.stubs.ChatServer
import com.norneren.chat.stubs.Seed
import com.norneren.chat.ui.PollVoteEmoji
import com.norneren.chat.ui.downloadEncryptedMedia
import com.norneren.chat.ui.pollContent
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

/**
 * Media jobs from the app's start (MainActivity) against the chat server replacement: Ann signs in
 * and opens her chat with Ben; Ben's side is read (or written) through the API. Devices stand in:
 * picked files are content Uris handed to the picker's result, the microphone is TestMic.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TestMic::class], qualifiers = "w420dp-h2400dp")
class MediaSendTest {
    companion object {
        @BeforeClass @JvmStatic fun startServer() = ChatServer.ensureStarted()
        private var n = 0
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>().effectsOnMainThread()

    /** FileProvider keeps its roots in a static cache, which would keep an earlier test's cache dir. */
    @Before fun forgetFileProviderRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    @After fun closeHub() = (rule.activity.application as NorneRenChatApplication).session.expireLocal()

    private class Side(val api: Api, val user: User)
    private lateinit var ann: Side
    private lateinit var ben: Side
    private lateinit var convId: String

    private fun newUser(name: String): Side {
        val admin = Api { null }.login(Seed.ADMIN_USERNAME, Seed.ADMIN_PASSWORD).first
        val (token, user) = Api { null }.register(Api { admin }.generateReferral(), name, "secret-$name", "")
        return Side(Api { token }, user)
    }

    private fun waitFor(text: String) = rule.waitUntilAtLeastOneExists(hasText(text, substring = true), 30_000)
    private fun waitUntil(what: () -> Boolean) = rule.waitUntil(30_000) { rule.waitForIdle(); shadowOf(Looper.getMainLooper()).idle(); what() }
    /** Waits while time goes by (timers in effects and on the main looper). */
    private fun waitTicking(what: () -> Boolean) = rule.waitUntil(30_000) {
        rule.mainClock.advanceTimeBy(500); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); what()
    }
    private fun click(text: String) = rule.onAllNodesWithText(text).onFirst().performClick()
    private fun tap(description: String) = rule.onAllNodesWithContentDescription(description).onFirst().performClick()
    private fun benSees(): List<ChatMessage> = ben.api.messages(convId, ben.user.id)

    /** New Ann and Ben with a direct chat; Ann signs in from the welcome page and opens it. */
    private fun openChat(benKeys: Boolean = false, setUp: () -> Unit = {}) {
        n++
        ann = newUser("Ann$n"); ben = newUser("Ben$n")
        convId = ann.api.createDirect(ben.user.id)
        setUp()
        if (benKeys) E2ee.ensure(rule.activity, ben.api, ben.user.id)
        click("Sign in")
        rule.onNodeWithText("ID or username").performTextInput(ann.user.publicId)
        rule.onNodeWithText("Password").performTextInput("secret-Ann$n")
        click("  Sign in")
        waitFor("Ben$n")
        rule.waitUntilDoesNotExist(hasText("You're offline"), 30_000)
        click("Ben$n")
        waitFor("Type a message...")
    }

    private fun jpeg() = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()

    /** From the attach sheet: [tile] opens the system picker, which hands back [name] holding [bytes]. */
    private fun attach(tile: String, name: String, bytes: ByteArray) { tap("Attach"); click(tile); pick(name, bytes) }

    private fun pick(name: String, bytes: ByteArray) {
        val uri = FileProvider.getUriForFile(rule.activity, "com.norneren.chat.files", File(rule.activity.filesDir, name).apply { writeBytes(bytes) })
        shadowOf(rule.activity.application.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }
        val shadow = shadowOf(rule.activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** Sends what waits in the photo/video editor. */
    private fun sendFromEditor() { waitFor("Add a caption"); rule.onAllNodesWithContentDescription("Send").onLast().performClick() }

    /** F59 video from the gallery, F60 a PDF document opened in the preview, an empty file refused, a failed send retried. */
    @Test fun galleryVideoAndPdfDocument() {
        openChat()
        attach("Gallery", "clip.mp4", ByteArray(3000) { it.toByte() })
        sendFromEditor()
        waitUntil { benSees().any { it.type == "VIDEO" && it.fileName == "clip.mp4" } }
        val pages = "3 0 obj <</Type /Page>> endobj 4 0 obj <</Type /Page /MediaBox [0 0 792 612]>> endobj"
        attach("Document", "notes.pdf", "%PDF-1.4\n2 0 obj <</Type /Pages /MediaBox [0 0 612 792]>> endobj $pages\n%%EOF\n".toByteArray())
        waitUntil { benSees().any { it.type == "DOCUMENT" && it.fileName == "notes.pdf" } }
        waitFor("notes.pdf")
        click("notes.pdf")
        waitFor("1 / 2")
        click("Next")
        waitFor("2 / 2")
        tap("Back")
        attach("Document", "empty.txt", ByteArray(0))
        waitUntil { ShadowToast.getTextOfLatestToast() == "The selected file is empty" }
        assertEquals(2, benSees().size)
        // E57: a send that fails while the server is down is retried from its bubble.
        ChatServer.reachable = false
        try { attach("Document", "late.pdf", "%PDF-1.4\n%%EOF\n".toByteArray()); waitFor("Failed to send") } finally { ChatServer.reachable = true }
        click("Retry")
        waitUntil { benSees().any { it.fileName == "late.pdf" } }
    }

    /** F61: Ben's view-once photo opens once for Ann, then is gone; F58: Ann sends one with the attach sheet's toggle. */
    @Test fun viewOnceOpenedOnceThenGoneAndSentWithTheToggle() {
        openChat {
            val url = ben.api.uploadFile(File(rule.activity.cacheDir, "secret.jpg").apply { writeBytes(jpeg()) }, "image/jpeg")
            ben.api.sendMedia(convId, "IMAGE", "", url, ben.user.id, fileName = "secret.jpg", mediaType = "image/jpeg", viewOnce = true)
        }
        click("Tap to view · Photo")
        rule.waitUntilAtLeastOneExists(hasContentDescription("Save to gallery"), 30_000)
        tap("Close")
        waitTicking { rule.onAllNodesWithText("Tap to view", substring = true).fetchSemanticsNodes().isEmpty() }
        waitFor("Opened")
        assertTrue(benSees().single().viewOnceOpenedAt != null)
        tap("Attach")
        rule.onNode(isToggleable()).performClick()
        click("Gallery")
        pick("once.jpg", jpeg())
        sendFromEditor()
        waitUntil { benSees().any { it.senderId == ann.user.id && it.type == "IMAGE" && it.viewOnce } }
    }

    /** F62 voice notes on the mic (TestMic): held and released, slid left to cancel, slid up to lock; F72 its playback, F63 a video note from the camera. */
    @Test fun voiceNotesPlaybackAndVideoNote() {
        openChat()
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
        val mic = rule.onNodeWithContentDescription("Hold to record")
        mic.performTouchInput { down(center) }
        waitFor("Slide to cancel")
        Thread.sleep(1_100)
        mic.performTouchInput { up() }
        waitUntil { benSees().any { it.type == "VOICE" && it.duration >= 1 && it.waveform != null } }
        tap("Play")
        rule.onNodeWithContentDescription("Pause").performClick()
        rule.onNodeWithContentDescription("Play").assertExists()
        mic.performTouchInput { down(center); moveBy(Offset(-200f, 0f)) }
        waitFor("Release to cancel")
        Thread.sleep(1_100)
        mic.performTouchInput { up() }
        mic.performTouchInput { down(center); moveBy(Offset(0f, -200f)) }
        // Locked: the mic goes (its gesture with it) and the bar offers send and delete.
        mic.assertDoesNotExist()
        rule.onNodeWithContentDescription("Send voice note").performTouchInput { up() }
        Thread.sleep(1_100)
        tap("Send voice note")
        waitUntil { benSees().count { it.type == "VOICE" } == 2 }
        tap("Attach")
        click("Camera")
        click("Video note")
        tap("Record")
        Thread.sleep(1_100)
        rule.onAllNodesWithContentDescription("Send").onLast().performClick()
        waitUntil { benSees().any { it.type == "VIDEO_NOTE" && it.duration >= 1 } }
    }

    /** F66 an emoji inserted from the panel, F64 a GIF from the picker, F65 a sticker from the server's pack (a new pack shows when the tray opens again), F67 a vote in Ben's poll. */
    @Test fun emojiGifStickerAndPollVote() {
        val admin = Api { Api { null }.login(Seed.ADMIN_USERNAME, Seed.ADMIN_PASSWORD).first }
        fun pack(name: String) = admin.adminSetConfig("stickerPacks", """[{"id":"$name","name":"$name","stickers":["🦜"]}]""")
        openChat {
            pack("Cats")
            ben.api.sendMedia(convId, "POLL", pollContent("Lunch?", listOf("Pizza", "Tacos")), myId = ben.user.id)
        }
        waitFor("Lunch?")
        click("\u25CB Tacos")
        waitUntil { benSees().single { it.type == "POLL" }.reactions[ann.user.id] == PollVoteEmoji[1] }
        tap("Emoji")
        click("😂")
        rule.onNodeWithContentDescription("Send").performClick()
        waitUntil { benSees().any { it.type == "TEXT" && it.content == "😂" } }
        click("Stickers")
        waitFor("Cats")
        pack("Birds")
        click("GIFs")
        rule.onAllNodes(hasSetTextAction()).onLast().performTextInput("hello")
        waitTicking { rule.onAllNodes(hasContentDescription("Hello wave")).fetchSemanticsNodes().isNotEmpty() }
        tap("Hello wave")
        waitUntil { benSees().any { it.type == "GIF" && it.content == "Hello wave" && it.mediaUrl!!.startsWith("https://api.giphy.com/") } }
        tap("Emoji")
        click("Stickers")
        waitFor("Birds")
        click("🦜")
        waitUntil { benSees().any { it.type == "STICKER" && it.content == "🦜" } }
    }

    /** F71 photo auto-download off (Profile → Storage and data) then tap to download; F70 the viewer swipes, saves and shares. */
    @Test fun autoDownloadOffThenViewerSaveAndShare() {
        openChat {
            val url = ben.api.uploadFile(File(rule.activity.cacheDir, "view.jpg").apply { writeBytes(jpeg()) }, "image/jpeg")
            ben.api.sendMedia(convId, "IMAGE", "Sunset", url, ben.user.id, fileName = "view.jpg", mediaType = "image/jpeg")
            ben.api.sendMedia(convId, "IMAGE", "Dawn", url, ben.user.id, fileName = "dawn.jpg", mediaType = "image/jpeg")
        }
        tap("Back")
        rule.onAllNodesWithText("Profile").onLast().performClick()
        rule.onNodeWithText("Storage and data").performScrollTo().performClick()
        click("Photos")
        click("Never")
        tap("Back")
        rule.onAllNodesWithText("Chats").onLast().performClick()
        click("Ben$n")
        waitFor("Tap to download · Never")
        click("Tap to download · Never")
        rule.waitUntilAtLeastOneExists(hasContentDescription("Photo"), 30_000)
        tap("Photo")
        rule.waitUntilAtLeastOneExists(hasContentDescription("Save to gallery"), 30_000)
        // F70 swipe: the viewer pages on to Ben's next picture; zoomed in (pinch), a drag pans instead, and a tap zooms out.
        rule.onNodeWithContentDescription("view.jpg").performTouchInput { swipeLeft() }
        waitFor("dawn.jpg")
        val dawn = rule.onNodeWithContentDescription("dawn.jpg")
        dawn.performTouchInput { pinch(center - Offset(10f, 0f), center - Offset(200f, 0f), center + Offset(10f, 0f), center + Offset(200f, 0f)) }
        dawn.performTouchInput { swipeRight() }
        rule.waitForIdle()
        assertEquals(0, rule.onAllNodesWithText("view.jpg").fetchSemanticsNodes().size)
        dawn.performClick()
        dawn.performTouchInput { swipeRight() }
        waitFor("view.jpg")
        tap("Save to gallery")
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
        tap("Share")
        val app = shadowOf(rule.activity.application)
        var chooser: Intent? = null
        waitUntil { chooser = generateSequence { app.nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }; chooser != null }
        val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/*", send.type)
    }

    /** I34.13: sharing a photo whose server can't be reached says so (the app goes on). */
    @Test fun shareOfAnUnreachablePhotoSaysSo() {
        openChat { ben.api.sendMedia(convId, "IMAGE", "", "https://chat.example:1/gone.jpg", ben.user.id, fileName = "gone.jpg", mediaType = "image/jpeg") }
        tap("Photo")
        rule.waitUntilAtLeastOneExists(hasContentDescription("Share"), 30_000)
        tap("Share")
        waitUntil { ShadowToast.getTextOfLatestToast() == "Could not share" }
    }

    /** I34.14: a PDF whose download broke off midway opens once the whole file comes (the partial one is not kept). */
    @Test fun pdfCutOffMidwayOpensOnTheNextTry() {
        val pdf = "%PDF-1.4\n2 0 obj <</Type /Pages /MediaBox [0 0 612 792]>> endobj 3 0 obj <</Type /Page>> endobj\n%%EOF\n".toByteArray()
        var whole = false
        val server = ServerSocket(0)
        thread(isDaemon = true) { while (true) server.accept().use { s -> s.getInputStream().read(ByteArray(8192))
            s.getOutputStream().write(if (whole) "HTTP/1.1 200 OK\r\nContent-Length: ${pdf.size}\r\n\r\n".toByteArray() + pdf
                else "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n${pdf.size.toString(16)}\r\n".toByteArray() + pdf.copyOf(64)) } }
        openChat { ben.api.sendMedia(convId, "DOCUMENT", "", "http://127.0.0.1:${server.localPort}/cut.pdf", ben.user.id, fileName = "cut.pdf", mediaType = "application/pdf") }
        click("cut.pdf"); click("cut.pdf")
        waitFor("Could not open PDF")
        whole = true
        tap("Back"); click("cut.pdf")
        waitFor("1 / 1")
    }

    /** F71/B168: a photo Ann sends in an encrypted chat reaches Ben sealed, and Ben's side decrypts it. */
    @Test fun encryptedImageDecryptedOnTheOtherSide() {
        openChat(benKeys = true)
        val photo = jpeg()
        attach("Gallery", "secret.jpg", photo)
        sendFromEditor()
        waitUntil { benSees().any { it.type == "IMAGE" } }
        val got = benSees().single()
        assertTrue(E2ee.looksEncrypted(got.content))
        E2ee.activateUser(rule.activity, ben.user.id)
        val opened = E2ee.open(rule.activity, got, ben.user.id)
        val plain = runBlocking { downloadEncryptedMedia(rule.activity, opened.mediaUrl!!, opened.mediaKey!!, opened.mediaIv!!, opened) }!!
        E2ee.activateUser(rule.activity, ann.user.id)
        assertArrayEquals(photo, File(plain).readBytes())
    }
}
