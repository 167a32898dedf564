package com.norneren.chat.calls

import android.Manifest
import android.content.Context
import android.content.ContextWrapper
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.norneren.chat.Fixtures
import com.norneren.chat.Fixtures.signIn
import com.norneren.chat.Fixtures.waitFor
import com.norneren.chat.MainActivity
import com.norneren.chat.Session
import com.norneren.chat.data.Api
import com.norneren.chat.data.User
import com.norneren.chat.push.OngoingCallService
import com.norneren.chat.stubs.ChatServer
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Calls from MainActivity against the chat server replacement: the app's user (Ann) and a second device (Ben). */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class CallsTest {
    companion object {
        @BeforeClass @JvmStatic fun startServer() = ChatServer.ensureStarted()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app: Context = ApplicationProvider.getApplicationContext()
    private lateinit var ann: User
    private lateinit var annApi: Api
    private lateinit var ben: User
    private lateinit var benApi: Api
    private lateinit var benDevice: Session
    private val benEvents = CopyOnWriteArrayList<Pair<String, JSONObject>>()

    @Before fun friends() {
        shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        Fixtures.newUser("Ann").let { (t, u) -> ann = u; annApi = Fixtures.api(t) }
        val (benToken, b) = Fixtures.newUser("Ben")
        ben = b; benApi = Fixtures.api(benToken)
        benApi.friendRequest(ann.id)
        annApi.acceptFriend(annApi.friendRequests().first().id)
        benDevice = Session(object : ContextWrapper(app) {
            override fun getApplicationContext() = this
            override fun getSharedPreferences(name: String, mode: Int) = super.getSharedPreferences("$name-ben", mode)
        }).apply { save(benToken, ben) }
        for (e in listOf("call:incoming", "call:offer", "call:accept", "call:ice", "call:reject", "call:end")) benDevice.onEvent(e) { benEvents += e to it }
        rule.signIn(ann)
    }

    private fun until(what: String, done: () -> Boolean) = rule.waitUntil(what, 30_000) { shadowOf(Looper.getMainLooper()).idle(); done() }
    private fun benGot(event: String) = benEvents.lastOrNull { it.first == event }?.second

    @Test fun voiceCallFromFriendsRingsTheOtherUser() {
        rule.onNodeWithText("Friends").performClick()
        rule.waitUntilAtLeastOneExists(hasContentDescription("More for Ben"), 30_000)
        rule.onNodeWithContentDescription("More for Ben").performClick()
        rule.onNodeWithText("Voice").performClick()
        rule.waitFor("Ringing…")
        until("call:incoming at Ben") { benGot("call:incoming") != null }
        val rang = benGot("call:incoming")!!
        assertEquals(ann.id, rang.optString("callerId"))
        assertEquals("AUDIO", rang.optString("callType"))
        assertEquals("RINGING", benApi.pendingCall(rang.optString("callId"))?.optString("status"))
        val started = generateSequence { shadowOf(app as android.app.Application).nextStartedService }.toList()
        assert(started.any { it.component?.className == OngoingCallService::class.java.name })
    }
}
