package com.norneren.chat.media

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.norneren.chat.Session
import com.norneren.chat.data.Api
import com.norneren.chat.data.ChatMessage
import com.norneren.chat.data.Conversation
import com.norneren.chat.data.E2ee
import com.norneren.chat.data.User
import com.norneren.chat.stubs.ChatServer
import com.norneren.chat.stubs.Seed
import com.norneren.chat.ui.*
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.TestScope
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Media sent through the app's send path to the chat server replacement and read by the other side. */
@RunWith(RobolectricTestRunner::class)
class MediaSendTest {
    companion object {
        @BeforeClass @JvmStatic fun startServer() = ChatServer.ensureStarted()
    }

    @get:Rule val rule = createComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val session by lazy { Session(ctx) }

    private inner class Chat(name: String) {
        val a = newUser("A$name"); val b = newUser("B$name")
        val conv = Conversation(Api { a.first }.createDirect(b.second.id), "DIRECT", b.second.fullName, b.second, null, 2, null, lastMessageAt = null, unreadCount = 0, isPinned = false, isMuted = false)
        val st = shell(a.second)
        init { session.token = a.first }
        /** What the other side receives. */
        fun received(): List<ChatMessage> = Api { b.first }.messages(conv.id, b.second.id)
        fun shell(u: User) = ShellState(u, ctx.getSharedPreferences("drafts", 0)).also { it.open = conv }
    }

    /** FileProvider keeps its roots in a static cache, which would keep the first test's cache dir. */
    @Before fun forgetFileProviderRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    private fun newUser(name: String): Pair<String, User> {
        val code = Api { Api { null }.login(Seed.ADMIN_USERNAME, Seed.ADMIN_PASSWORD).first }.generateReferral()
        return Api { null }.register(code, name, "secret-$name", "")
    }

    /** A picked file as another app hands it over: a content Uri (its bytes served to the resolver). */
    private fun shared(name: String, bytes: ByteArray): Uri =
        FileProvider.getUriForFile(ctx, "com.norneren.chat.files", File(ctx.filesDir, name).apply { writeBytes(bytes) })
            .also { shadowOf(ctx.contentResolver).registerInputStream(it, ByteArrayInputStream(bytes)) }

    private fun jpeg() = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()

    @Test fun pickedPhotoWaitsForTheEditorThenIsSentRotated() = runBlocking {
        val c = Chat("photo")
        val uri = shared("beach.jpg", jpeg())
        handleUri(c.st, ctx, this, session, false, c.conv, uri)
        assertEquals(uri, c.st.pendingPhoto)
        sendEditedMedia(c.st, ctx, session, c.conv, uri, isVideo = false, rotation = 90, caption = "Beach", viewOnce = false)
        val got = c.received().single()
        assertEquals(listOf("IMAGE", "Beach", "beach-edit.jpg"), listOf(got.type, got.content, got.fileName))
        assertTrue(got.mediaUrl!!.startsWith("https://chat.example/uploads/"))
        assertEquals(got.id, c.st.messages.single().id)
    }

    @Test fun pickedDocumentIsSentAndAPdfOpensInThePreview() = runBlocking {
        val c = Chat("doc")
        coroutineScope { handleUri(c.st, ctx, this, session, false, c.conv, shared("report.pdf", "%PDF-1.4 test".toByteArray())) }
        val got = c.received().single()
        assertEquals("DOCUMENT" to "report.pdf", got.type to got.fileName)
        val pdf = mutableStateOf<ChatMessage?>(null)
        OpenMessageHandler(emptyList(), emptyList(), pdf, mutableStateOf(null), mutableStateOf(null)).invoke(got)
        assertEquals(got.id, pdf.value?.id)
    }

    @Test fun viewOnceOpensOnceThenIsGone() = runBlocking {
        val c = Chat("once")
        val uri = shared("once.jpg", jpeg())
        c.st.pendingViewOnce = true
        sendEditedMedia(c.st, ctx, session, c.conv, uri, false, 0, "", viewOnce = c.st.pendingViewOnce)
        session.token = c.b.first
        val bst = c.shell(c.b.second).also { it.messages = c.received() }
        val msg = bst.messages.single()
        assertTrue(msg.viewOnce)
        val later = TestScope()
        assertNotNull(openViewOnce(bst, session, ctx, later, msg)?.mediaUrl)
        later.advanceUntilIdle()
        assertNull(bst.messages.single().mediaUrl)
        assertNull(openViewOnce(bst, session, ctx, later, msg))
    }

    @Test fun recordedVoiceNoteAndVideoNoteAreSent() = runBlocking {
        val c = Chat("voice")
        val voice = File(ctx.cacheDir, "voice-1.m4a").apply { writeBytes(ByteArray(4000) { it.toByte() }) }
        sendVoiceNote(c.st, ctx, session, c.conv, VoiceResult(voice, 3, "[0.2,0.8]"))
        sendVideoNote(c.st, ctx, session, c.conv, File(ctx.cacheDir, "vnote-1.mp4").apply { writeBytes(ByteArray(2000)) }, 7)
        val (v, n) = c.received()
        assertEquals(listOf("VOICE", 3, "[0.2,0.8]"), listOf(v.type, v.duration, v.waveform))
        assertEquals("VIDEO_NOTE" to 7, n.type to n.duration)
    }

    @Test fun gifFoundOnGiphyIsSent() {
        val c = Chat("gif")
        var picked: Pair<String, String>? = null
        rule.setContent { GifPickerPanel { url, title -> picked = url to title } }
        rule.onNode(hasSetTextAction()).performTextInput("hello")
        rule.waitUntil(30_000) { rule.onAllNodes(hasContentDescription("Hello wave")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Hello wave").performClick()
        val (url, title) = picked!!
        val reply = mutableStateOf<ChatMessage?>(null)
        runBlocking {
            coroutineScope {
                handleTwoStrings(c.conv, c.st, session, this, false, ctx.getSharedPreferences("p", 0), mutableStateOf(null), ctx,
                    mutableDoubleStateOf(0.0), reply, mutableStateOf(null), false, c.conv, url, title)
            }
        }
        val got = c.received().single()
        assertEquals(listOf("GIF", url, "Hello wave"), listOf(got.type, got.mediaUrl, got.content))
        assertTrue(url.startsWith("https://api.giphy.com/"))
    }

    @Test fun stickerPollAndVote() = runBlocking {
        val c = Chat("poll")
        val sticker = loadStickerPacks(session.api).first().stickers.first()
        sendSticker(c.st, ctx, session, c.conv, sticker)
        sendPoll(c.st, ctx, session, c.conv, "Lunch?", listOf("Pizza", "Tacos"))
        val (s, p) = c.received()
        assertEquals("STICKER" to sticker, s.type to s.content)
        assertEquals("Lunch?" to listOf("Pizza", "Tacos"), parsePollContent(p.content))
        session.token = c.b.first
        val bst = c.shell(c.b.second).also { it.messages = c.received() }
        votePoll(bst, session, bst.messages.last(), 1)
        assertEquals(mapOf(c.b.second.id to PollVoteEmoji[1]), c.received().last().reactions)
    }

    @Test fun locationAndLiveLocationAreShared() = runBlocking {
        val c = Chat("loc")
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = ctx.getSystemService(LocationManager::class.java)!!
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 59.5; longitude = 10.25; time = System.currentTimeMillis() })
        coroutineScope { shareLocation(c.st, ctx, this, session, c.conv, 0) }
        assertEquals("LOCATION" to "59.5,10.25", c.received().single().let { it.type to it.content })
        val live = CoroutineScope(Dispatchers.IO)
        shareLocation(c.st, ctx, live, session, c.conv, 15)
        assertTrue(c.st.liveLocationUntil > System.currentTimeMillis())
        stopLiveLocation(c.st, ctx)
        assertEquals(0L, c.st.liveLocationUntil)
        live.cancel()
    }

    @Test fun encryptedImageIsDecryptedOnTheOtherSide() = runBlocking {
        val c = Chat("e2ee")
        E2ee.ensure(ctx, Api { c.b.first }, c.b.second.id)
        E2ee.ensure(ctx, Api { c.a.first }, c.a.second.id)
        val file = File(ctx.cacheDir, "secret.bin").apply { writeBytes(ByteArray(3000) { (it * 7).toByte() }) }
        val sent = sendChatMedia(c.st, ctx, session, c.conv, "IMAGE", "hidden", file.path, mime = "image/jpeg", fileName = "secret.jpg")!!
        assertTrue(E2ee.looksEncrypted(sent.content))
        E2ee.activateUser(ctx, c.b.second.id)
        val got = E2ee.open(ctx, c.received().single(), c.b.second.id)
        assertEquals("hidden", got.content)
        val plain = downloadEncryptedMedia(ctx, got.mediaUrl!!, got.mediaKey!!, got.mediaIv!!, got)!!
        assertArrayEquals(file.readBytes(), File(plain).readBytes())
    }

    @Test fun viewerSharesTheFileThroughTheChooser() {
        val f = File(ctx.cacheDir, "pic.jpg").apply { writeBytes(jpeg()) }
        rule.setContent { MediaViewerScreen(listOf(MediaViewerItem("m1", "IMAGE", f.path, "pic.jpg")), 0) {} }
        rule.onNodeWithContentDescription("Share").performClick()
        rule.waitUntil(15_000) { shadowOf(ctx as Application).peekNextStartedActivity() != null }
        val chooser = shadowOf(ctx as Application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/*", send.type)
        assertEquals("com.norneren.chat.files", send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.authority)
    }
}
