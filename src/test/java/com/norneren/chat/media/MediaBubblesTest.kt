package com.norneren.chat.media

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.norneren.chat.data.ChatMessage
import com.norneren.chat.ui.AttachKind
import com.norneren.chat.ui.ChatComposer
import com.norneren.chat.ui.MediaBubble
import com.norneren.chat.ui.PollVoteEmoji
import com.norneren.chat.ui.pollContent
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.util.DataSource

/** Media bubbles, the composer's panels and the download policy, driven with message objects. */
@RunWith(RobolectricTestRunner::class)
class MediaBubblesTest {
    @get:Rule val rule = createComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    private fun msg(id: String, type: String, content: String = "", mine: Boolean = false, url: String? = "https://chat.example/uploads/$id") =
        ChatMessage(id, "c1", "u2", "Ben", type, content, "2024-05-01T10:00:00Z", mine, mediaUrl = url)

    private fun onCellular() {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    @Test fun bubblesShowImageVideoDocumentViewOnceAndFailedWithRetry() {
        val opened = mutableListOf<String>()
        val retried = mutableListOf<String>()
        rule.setContent {
            Column {
                MediaBubble(msg("i", "IMAGE", "Sunset", mine = true), true, { opened += it.id }, width = 100, height = 60)
                MediaBubble(msg("v", "VIDEO", mine = true).copy(duration = 65), true, { opened += it.id }, width = 100, height = 60)
                MediaBubble(msg("d", "DOCUMENT", mine = true).copy(fileName = "notes.txt"), true, { opened += it.id }, width = 200)
                MediaBubble(msg("o", "IMAGE").copy(viewOnce = true), false, { opened += it.id })
                MediaBubble(msg("f", "IMAGE", mine = true, url = null).copy(failed = true, localPath = "/x.jpg"), true, {}, onRetry = { retried += it.id }, width = 100, height = 60)
            }
        }
        rule.onNodeWithText("Sunset").assertExists()
        rule.onNodeWithText("1:05").assertExists()
        rule.onNodeWithContentDescription("Play video").performClick()
        rule.onNodeWithText("notes.txt").performClick()
        rule.onNodeWithText("Tap to view · Photo").performClick()
        rule.onNodeWithText("Failed to send").assertExists()
        rule.onNodeWithText("Retry").performClick()
        assertEquals(listOf("v", "d", "o"), opened)
        assertEquals(listOf("f"), retried)
    }

    @Test fun voiceNotePlaysAndPauses() {
        val file = File(ctx.cacheDir, "v.m4a").apply { writeBytes(ByteArray(500)) }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.path), ShadowMediaPlayer.MediaInfo(3000, 0))
        val played = mutableListOf<String>()
        rule.setContent { MediaBubble(msg("a", "VOICE", url = null).copy(localPath = file.path, duration = 3), false, {}, onPlay = { played += it.id }) }
        rule.onNodeWithContentDescription("Play").performClick()
        rule.onNodeWithContentDescription("Pause").performClick()
        rule.onNodeWithContentDescription("Play").assertExists()
        assertEquals(listOf("a"), played)
    }

    @Test fun wifiOnlyPhotoOnCellularWaitsForATap() {
        ctx.getSharedPreferences("tring", 0).edit().putString("dl_photos", "Wi-Fi only").commit()
        onCellular()
        val downloads = mutableListOf<String>()
        rule.setContent { MediaBubble(msg("p", "IMAGE"), false, {}, onDownload = { downloads += it.id }) }
        rule.onNodeWithText("Tap to download · Wi-Fi only").performClick()
        rule.onNodeWithContentDescription("Photo").assertExists()
        assertEquals(listOf("p"), downloads)
    }

    @Test fun pollBubbleCountsVotesAndVotes() {
        val votes = mutableListOf<Int>()
        val poll = msg("q", "POLL", pollContent("Lunch?", listOf("Pizza", "Tacos")), url = null).copy(reactions = mapOf("u1" to PollVoteEmoji[1]))
        rule.setContent { MediaBubble(poll, false, {}, onVote = { _, i -> votes += i }) }
        rule.onNodeWithText("1 vote").assertExists()
        rule.onNodeWithText("\u25CB Pizza").performClick()
        assertEquals(listOf(0), votes)
    }

    @Test fun emojiIsInsertedAndMicHoldSlideUpLocks() {
        var draft by mutableStateOf("hi ")
        val events = mutableListOf<String>()
        rule.setContent {
            ChatComposer(
                draft = draft, onDraftChange = { draft = it }, message = null, onCancelReply = {}, mentionCandidates = emptyList(),
                isRecording = false, recordDuration = 0, voiceLocked = false, voiceCancelling = false, voiceLevels = emptyList(),
                onSendText = {}, onAttach = { k: AttachKind -> events += k.name }, onGif = { _, _ -> },
                onVoiceStart = { events += "start" }, onVoiceEnd = { events += "end:$it" }, onVoiceLock = { events += "lock" },
                onVoiceCancelHint = {}, onVoiceLockedSend = {}, onVoiceLockedCancel = {},
            )
        }
        rule.onNodeWithContentDescription("Emoji").performClick()
        rule.onNodeWithText("😂").performClick()
        assertEquals("hi 😂", draft)
        draft = ""
        rule.onNodeWithContentDescription("Hold to record").performTouchInput { down(center); moveBy(Offset(0f, -120f)); up() }
        assertEquals(listOf("start", "lock", "end:true"), events)
    }
}
