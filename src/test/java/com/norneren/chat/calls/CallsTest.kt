/*
 * Runs call flows between two users. Ann is signed into MainActivity; Ben is a second Session
 * whose preferences are kept apart by a name suffix and whose hub events are recorded in
 * benEvents. Setup makes them friends, grants microphone and camera, signs Ann in, and waits until
 * Ben's presence check sees her online, so each call starts with both sockets connected. Each test
 * acts on one side, through Ann's UI or Ben's API and socket, then waits for the other side to
 * react: a recorded event, a call status on the server, or screen text. Both sessions' sockets are
 * expired after each test.
 */
package com.norneren.chat.calls

import android.Manifest
import android.content.Context
import android.content.ContextWrapper
import android.os.Looper
import android.app.NotificationManager
import android.content.ClipboardManager
import android.media.AudioManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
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
import com.norneren.chat.effectsOnMainThread
import com.norneren.chat.NorneRenChatApplication
import com.norneren.chat.push.OngoingCallService
import com.norneren.chat.stubs.ChatServer
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.webrtc.Camera2Capturer
import org.webrtc.PeerConnection

/** Calls from MainActivity against the chat server replacement: the app's user (Ann) and a second device (Ben). */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CallsTest {
    companion object {
        /**
         * Started once for the class, before setup creates users through the fixtures.
         */
        @BeforeClass @JvmStatic fun startServer() = ChatServer.ensureStarted()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>().effectsOnMainThread()
    private val app: Context = ApplicationProvider.getApplicationContext()
    private lateinit var ann: User
    private lateinit var annApi: Api
    private lateinit var ben: User
    private lateinit var benApi: Api
    private lateinit var benDevice: Session
    /**
     * Appended from socket callbacks and read by the test's polls, so it is a copy-on-write list.
     * Each entry is an event name paired with its payload.
     */
    private val benEvents = CopyOnWriteArrayList<Pair<String, JSONObject>>()

    @Before fun friends() {
        // Granted up front so the call buttons start calls directly. The permission-request test
        // denies RECORD_AUDIO again to reach the request path.
        shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        Fixtures.newUser("Ann").let { (t, u) -> ann = u; annApi = Fixtures.api(t) }
        val (benToken, b) = Fixtures.newUser("Ben")
        ben = b; benApi = Fixtures.api(benToken)
        benApi.friendRequest(ann.id)
        annApi.acceptFriend(annApi.friendRequests().first().id)
        // The wrapper returns itself as the application context and suffixes every preferences
        // file name with -ben. Ben's session therefore stores its token and user apart from Ann's.
        benDevice = Session(object : ContextWrapper(app) {
            override fun getApplicationContext() = this
            override fun getSharedPreferences(name: String, mode: Int) = super.getSharedPreferences("$name-ben", mode)
        }).apply { save(benToken, ben) }
        // Handlers are registered before Ann signs in, so no event sent to Ben is missed. Each
        // handler appends the event name and its payload.
        for (e in listOf("presence", "call:incoming", "call:offer", "call:accept", "call:ice", "call:screen", "call:reject", "call:end")) benDevice.onEvent(e) { benEvents += e to it }
        rule.signIn(ann)
        // Both on the hub before anything rings: Ben sees Ann online.
        var n = 0
        // The presence check is sent again on polls 0, 25, 50 and so on, because Ann's socket may
        // connect after an earlier check was answered.
        until("both online", 30_000) { if (n++ % 25 == 0) benDevice.emitPresenceCheck(listOf(ann.id)); benGot("presence")?.optBoolean("online") == true }
    }

    /**
     * Each poll advances the main looper by 10 ms, running due callbacks, before done is checked.
     * what names the wait in its failure message.
     */
    private fun until(what: String, ms: Long = 30_000, done: () -> Boolean) = rule.waitUntil(what, ms) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10)); done() }

    /** Each test's sockets go, or they would hold the socket client's few connections to the hub. */
    @After fun offline() { benDevice.expireLocal(); (app as NorneRenChatApplication).session.expireLocal() }
    /** Opens Ben's sheet from the Friends tab, once the list has loaded. */
    private fun bensSheet() {
        rule.onNodeWithText("Friends").performClick()
        // Waits up to 30 s for the Friends list to load Ben's row.
        rule.waitUntilAtLeastOneExists(hasContentDescription("More for Ben"), 30_000)
        rule.onNodeWithContentDescription("More for Ben").performClick()
    }
    /**
     * Returns the most recent payload of that event, or null if none has arrived yet.
     */
    private fun benGot(event: String) = benEvents.lastOrNull { it.first == event }?.second

    @Test fun voiceCallFromTheChatThreadRingsTheOtherUser() {
        // Ben's message makes the chat appear in Ann's list, giving her a thread to call from.
        benApi.sendText(benApi.createDirect(ann.id), "call me", ben.id)
        until("Ben's chat listed") { rule.onAllNodes(hasText("call me")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("call me").performClick()
        rule.waitFor("Type a message...")
        rule.onNodeWithContentDescription("More").performClick()
        rule.onNodeWithText("Voice call").performClick()
        rule.waitFor("Ringing…")
        until("call:incoming at Ben") { benGot("call:incoming") != null }
        assertEquals(ann.id, benGot("call:incoming")!!.optString("callerId"))
    }

    @Test fun voiceCallFromFriendsRingsTheOtherUser() {
        bensSheet()
        rule.onNodeWithText("Voice").performClick()
        rule.waitFor("Ringing…")
        until("call:incoming at Ben") { benGot("call:incoming") != null }
        val rang = benGot("call:incoming")!!
        assertEquals(ann.id, rang.optString("callerId"))
        assertEquals("AUDIO", rang.optString("callType"))
        // The server still has the call ringing, since Ben has not answered.
        assertEquals("RINGING", benApi.pendingCall(rang.optString("callId"))?.optString("status"))
        // Drains every service start recorded so far; one of them must be OngoingCallService.
        val started = generateSequence { shadowOf(app as android.app.Application).nextStartedService }.toList()
        assert(started.any { it.component?.className == OngoingCallService::class.java.name })
    }

    /** Ben calls Ann: the ringing screen shows on Ann's side. */
    private fun benCalls(video: Boolean = false): String {
        val conv = benApi.createDirect(ann.id)
        // Only the call id is kept from the pair. Ann's screen shows the incoming page that
        // matches the call type.
        val (id, _) = benApi.initiateCall(conv, video)
        rule.waitFor(if (video) "Incoming video call" else "Incoming voice call")
        return id
    }

    /**
     * Reads the call's status on the server from Ben's call list; first throws if the call is not
     * listed.
     */
    private fun status(callId: String) = benApi.calls().first { it.id == callId }.status

    /** Ann answers Ben's call: it connects (the media engine is stubs/webrtc). */
    private fun answer(video: Boolean = false): String {
        val id = benCalls(video)
        // An offer is stored for the call before Ann accepts, so her side has one to answer.
        benApi.saveCallOffer(id, JSONObject().put("type", "offer").put("sdp", "v=0 offer"))
        rule.onNodeWithContentDescription("Accept").performClick()
        rule.waitFor(if (video) "Video call" else "Voice call")
        // The call screen's label appears first; the loop then waits until the server shows the
        // call as ONGOING.
        until("accepted on the server") { status(id) == "ONGOING" }
        return id
    }

    @Test fun answeredCallEndsWhenTheCallerHangsUp() {
        val id = answer()
        benApi.endCall(id)
        // Ann's call screen must close once Ben's hang-up reaches her, and the server keeps the
        // call as ENDED.
        rule.waitUntilDoesNotExist(hasText("Voice call"), 30_000)
        assertEquals("ENDED", status(id))
    }

    @Test fun declineRejectsOnTheServerAndTellsTheCaller() {
        val id = benCalls()
        rule.onNodeWithContentDescription("Decline").performClick()
        // Ben must receive call:reject for this call id, and the server marks the call REJECTED.
        until("call:reject at Ben") { benGot("call:reject")?.optString("callId") == id }
        assertEquals("REJECTED", status(id))
        rule.waitUntilDoesNotExist(hasText("Incoming voice call"), 30_000)
    }

    @Test fun historyFiltersMissedAndCallBack() {
        // An outgoing video call Ben answers and Ann ends.
        bensSheet()
        rule.onNodeWithText("Video").performClick()
        rule.waitFor("Ringing…")
        until("call:incoming at Ben") { benGot("call:incoming") != null }
        // Ben accepts through the API only; Ann then ends the call with End.
        benApi.acceptCall(benGot("call:incoming")!!.optString("callId"))
        rule.onNodeWithContentDescription("End").performClick()
        until("call:end at Ben") { benGot("call:end") != null }
        // Ben rings and hangs up before Ann answers: a missed call.
        val missed = benCalls()
        // Ben ends the call before Ann answers, which leaves it MISSED on the server.
        benApi.endCall(missed)
        rule.waitUntilDoesNotExist(hasText("Incoming voice call"), 30_000)
        assertEquals("MISSED", status(missed))
        rule.onNodeWithText("Calls").performClick()
        // The history now holds an outgoing video call and an incoming missed audio call. Each
        // filter below shows one of them and hides the other: In hides video, Out hides audio, and
        // Missed shows audio only.
        rule.waitFor("Audio", substring = true)
        rule.onNodeWithText("Video", substring = true).assertExists()
        rule.onNodeWithText("In").performClick()
        rule.onNodeWithText("Video", substring = true).assertDoesNotExist()
        rule.onNodeWithText("Out").performClick()
        rule.onNodeWithText("Audio", substring = true).assertDoesNotExist()
        rule.onNodeWithText("Missed").performClick()
        rule.onNodeWithText("Audio", substring = true).assertExists()
        rule.onNodeWithText("Video", substring = true).assertDoesNotExist()
        // Earlier events are cleared so the wait below can only see the ringing from the call
        // back.
        benEvents.clear()
        // The first Button-role node on the Missed list is clicked. The ringing that follows, with
        // Ann as caller, shows it calls Ben back.
        rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).onFirst().performClick()
        rule.waitFor("Ringing…")
        until("the call back rings Ben") { benGot("call:incoming")?.optString("callerId") == ann.id }
    }

    /** Ann calls Ben, who answers over the hub: the call connects with its timer; mute, speaker, and End on both sides. */
    @Test fun voiceCallAnsweredConnectsMutesAndEnds() {
        bensSheet()
        rule.onNodeWithText("Voice").performClick()
        until("Ann's offer at Ben") { benGot("call:offer") != null }
        // The call id comes from Ann's offer as Ben received it over the socket.
        val id = benGot("call:offer")!!.optString("callId")
        // The SDP's m=audio line shows that an audio track was offered.
        assertTrue(benGot("call:offer")!!.optJSONObject("offer")!!.optString("sdp").contains("m=audio"))
        benApi.acceptCall(id)
        // Ben accepts on the server, then sends his answer to Ann over the socket, as a second
        // device would.
        benDevice.emitCall("call:accept", JSONObject().put("callId", id).put("toUserId", ann.id).put("answer", JSONObject().put("type", "answer").put("sdp", "v=0 answer")))
        rule.waitFor("Voice call")
        // The timer reaching 0:01 shows the call connected and counting.
        rule.waitFor("0:01")
        until("Ann's candidate at Ben") { benGot("call:ice")?.optString("callId") == id }
        // PeerConnection.last is the connection created most recently. Its audio sender's track is
        // the one Mute must disable and Unmute enable again.
        val audio = PeerConnection.last!!.senders.first { it.track()?.kind() == "audio" }.track()!!
        rule.onNodeWithContentDescription("Mute").performClick()
        assertFalse(audio.enabled())
        rule.onNodeWithContentDescription("Unmute").performClick()
        assertTrue(audio.enabled())
        rule.onNodeWithContentDescription("Speaker").performClick()
        @Suppress("DEPRECATION") assertTrue(app.getSystemService(AudioManager::class.java)!!.isSpeakerphoneOn)
        rule.onNodeWithContentDescription("End").performClick()
        until("call:end at Ben") { benGot("call:end")?.optString("callId") == id }
        rule.waitUntilDoesNotExist(hasText("Voice call"), 30_000)
        assertEquals("ENDED", status(id))
    }

    /** Ann answers Ben's video call (her answer goes over the hub), flips the camera, shares her screen, copies the call link. */
    @Test fun videoCallAnsweredFlipsSharesTheScreenAndCopiesTheLink() {
        val id = answer(video = true)
        until("Ann's answer at Ben") { benGot("call:accept")?.optString("callId") == id }
        // Ann's answer to a video call carries an m=video line.
        assertTrue(benGot("call:accept")!!.optJSONObject("answer")!!.optString("sdp").contains("m=video"))
        // Capture starts on the front camera, and Flip switches the capturer to the back one.
        assertEquals("front", Camera2Capturer.last!!.cameraName)
        rule.onNodeWithContentDescription("Flip").performClick()
        assertEquals("back", Camera2Capturer.last!!.cameraName)
        rule.onNodeWithContentDescription("Share screen").performClick()
        val activity = shadowOf(rule.activity)
        // Activities started for a result are drained until the MediaProjection consent request.
        // Returning RESULT_OK to it starts screen sharing, which Ben is told of.
        val consent = generateSequence { activity.nextStartedActivityForResult }.first { it.intent.component.toString().contains("MediaProjection", ignoreCase = true) }
        activity.receiveResult(consent.intent, android.app.Activity.RESULT_OK, android.content.Intent())
        rule.waitFor("You are sharing your screen")
        until("call:screen at Ben") { benGot("call:screen")?.optBoolean("sharing") == true }
        rule.onNodeWithContentDescription("Call link").performClick()
        until("the link copied") { app.getSystemService(ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text?.contains("/join-call/") == true }
        // The token is whatever follows /join-call/ in the copied text.
        val token = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString().substringAfter("/join-call/")
        assertEquals(id, benApi.resolveCallLink(token).optString("callId")) // I94: the live call, not a new one
    }

    /** I90: a permission request answered with nothing (another was pending) starts no call. */
    @Test fun emptyPermissionAnswerStartsNoCall() {
        // The permission is withdrawn so that tapping Voice asks for the microphone.
        shadowOf(app as android.app.Application).denyPermissions(Manifest.permission.RECORD_AUDIO)
        bensSheet()
        rule.onNodeWithText("Voice").performClick()
        val asked = { shadowOf(rule.activity).lastRequestedPermission?.takeIf { Manifest.permission.RECORD_AUDIO in it.requestedPermissions } }
        until("the microphone asked for") { asked() != null }
        // An empty permissions array with no grant results imitates a request answered with
        // nothing. The app must show the toast and must not start ringing.
        rule.runOnUiThread { rule.activity.onRequestPermissionsResult(asked()!!.requestCode, emptyArray(), IntArray(0)) }
        until("the toast") { ShadowToast.getTextOfLatestToast() == "Allow the microphone (and the camera for video) to make calls" }
        rule.onNodeWithText("Ringing…").assertDoesNotExist()
    }

    @Test fun endFromTheOngoingCallNotification() {
        bensSheet()
        rule.onNodeWithText("Voice").performClick()
        rule.waitFor("Ringing…")
        // Robolectric records service starts but does not run them. The OngoingCallService start
        // is found among the recorded starts and run by hand with its intent.
        val started = generateSequence { shadowOf(app as android.app.Application).nextStartedService }
            .first { it.component?.className == OngoingCallService::class.java.name }
        Robolectric.buildService(OngoingCallService::class.java, started).create().startCommand(0, 1)
        // The notification is read by the id this test expects the service to post, and its End
        // call action's PendingIntent is sent.
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1002)
        n.actions.first { it.title == "End call" }.actionIntent.send()
        until("the call screen closed") { rule.onAllNodes(hasText("Ringing…")).fetchSemanticsNodes().isEmpty() }
        // Ben never answered, so ending from the notification should leave the call MISSED on the
        // server.
        val id = benGot("call:incoming")!!.optString("callId")
        until("ended on the server") { status(id) == "MISSED" }
    }
}
