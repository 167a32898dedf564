/*
 * Drives push handling, background services and the app update the way the platform and FCM would:
 * messages are built as RemoteMessage data maps and handed to a Robolectric-built messaging
 * service, and the notifications, pending intents and started services that result are read back
 * from Robolectric shadows. Before each test the static pending-push state and any call runtime
 * are cleared, permissions granted, Ann and Ben created, and Ann saved as the app's session, so
 * Ann is the receiving device while Ben acts through the server API. Outcomes are confirmed on the
 * server by polling. Update tests set the server's release config and reset it to empty in
 * finally.
 */
package com.norneren.chat.push

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.PowerManager
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.norneren.chat.CallOnlyRuntime
import com.norneren.chat.Fixtures
import com.norneren.chat.IncomingCallActivity
import com.norneren.chat.MainActivity
import com.norneren.chat.NorneRenChatApplication
import com.norneren.chat.data.Api
import com.norneren.chat.data.User
import com.norneren.chat.stubs.ChatServer
import com.norneren.chat.stubs.Store
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowToast

/** Push notifications, background services and the app update, as the platform and FCM would drive them, against the chat server replacement. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PushTest {
    companion object {
        @BeforeClass @JvmStatic fun startServer() = ChatServer.ensureStarted()
    }

    /**
     * An empty rule: each test launches its own activity through ActivityScenario or builds a
     * service directly.
     */
    @get:Rule val rule = createEmptyComposeRule(kotlinx.coroutines.Dispatchers.Main)
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val session get() = (app as NorneRenChatApplication).session
    /**
     * Re-read on each use, so it always reflects the current notification manager.
     */
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private lateinit var ann: User
    private lateinit var annToken: String
    private lateinit var ben: User
    private lateinit var benApi: Api

    @Before fun users() {
        // These static fields survive between tests; a leftover value would steer the next launch.
        PendingPush.openConversationId = null; PendingPush.incomingCall = null; PendingPush.endCallId = null; PendingPush.joinCallToken = null
        CallOnlyRuntime.end()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        Fixtures.newUser("Ann").let { (t, u) -> annToken = t; ann = u }
        Fixtures.newUser("Ben").let { (t, u) -> ben = u; benApi = Fixtures.api(t) }
        // Ann becomes the signed-in user before any service or activity starts.
        session.save(annToken, ann)
    }

    /** Each test's socket goes, or it would hold one of the socket client's few connections to the hub. */
    @After fun offline() = session.expireLocal()

    /**
     * Each poll advances the main looper by 10 ms, so delayed posts and timers run while waiting.
     */
    private fun until(what: String, ms: Long = 30_000, done: () -> Boolean) = rule.waitUntil(what, ms) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10)); done() }
    /**
     * A fresh service instance for every call.
     */
    private fun fcm() = Robolectric.buildService(NorneRenFirebaseMessagingService::class.java).get()
    private fun push(vararg data: Pair<String, String>) = fcm().onMessageReceived(RemoteMessage.Builder("app@fcm").setData(mapOf(*data)).build())
    private fun status(callId: String) = benApi.calls().first { it.id == callId }.status

    /** Ben rings Ann; the call push FCM would deliver reaches the app. */
    private fun callPush(): Pair<String, Notification> {
        val conv = benApi.createDirect(ann.id)
        val (id, _) = benApi.initiateCall(conv, false)
        push("type" to "CALL", "callId" to id, "callerName" to "Ben", "callerId" to ben.id, "callType" to "AUDIO", "conversationId" to conv)
        // The call notification is read back under id 1001.
        return id to nm.getNotification(1001)
    }

    @Test fun messagePushNotificationOpensTheChat() {
        val conv = benApi.createDirect(ann.id)
        benApi.sendText(conv, "hello Ann", ben.id)
        push("type" to "MESSAGE", "conversationId" to conv, "title" to "Ben", "body" to "hello Ann")
        val n = nm.allNotifications.single { it.extras.getString(Notification.EXTRA_TITLE) == "Ben" }
        // Cleared so only the tap intent's extras can open the chat; reaching zero unread proves
        // the chat was opened and read.
        PendingPush.openConversationId = null // the tap's own extras must carry the chat
        val tap = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        ActivityScenario.launch<MainActivity>(tap).use {
            until("the chat read") { Fixtures.api(annToken).conversations(myId = ann.id).first { it.id == conv }.unreadCount == 0 }
        }
    }

    @Test fun callPushFullScreenAcceptAnswersInTheCallActivity() {
        val (id, n) = callPush()
        assertEquals(IncomingCallActivity::class.java.name, shadowOf(n.fullScreenIntent).savedIntent.component?.className)
        // Firing the answer action must start an activity flagged to auto-accept, which then
        // connects and makes the call ONGOING on the server.
        n.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent::class.java)!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        val open = shadowOf(app).nextStartedActivity
        assertTrue(open.getBooleanExtra("autoAccept", false))
        ActivityScenario.launch<IncomingCallActivity>(open).use {
            rule.waitUntilAtLeastOneExists(hasText("Connecting…"), 30_000)
            until("accepted on the server") { status(id) == "ONGOING" }
        }
    }

    @Test fun callPushDeclineRejectsOnTheServer() {
        val (id, n) = callPush()
        n.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent::class.java)!!.send()
        until("rejected on the server") { status(id) == "REJECTED" }
    }

    /** I34.15: started again for an audio call while running, the ongoing-call service lets every proximity lock go when it ends. */
    @Test fun ongoingCallStartedTwiceReleasesItsWakeLock() {
        // Proximity locks are declared supported so the service takes one on each start.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true)
        OngoingCallService.start(app, "c1", ben.id, "Ben", video = false)
        val started = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == OngoingCallService::class.java.name }
        val service = Robolectric.buildService(OngoingCallService::class.java, started).create().startCommand(0, 1)
        val first = ShadowPowerManager.getLatestWakeLock()
        // A second start while running, then destroy; the lock from the first start must be
        // released too.
        service.startCommand(0, 2).destroy()
        assertFalse(first.isHeld)
    }

    @Test fun newTokenIsRegisteredWithTheServer() {
        fcm().onNewToken("tok-ann")
        // Store is read under its lock, as the server changes it from other threads.
        until("token stored") { synchronized(Store) { Store.sessions[annToken]?.fcmToken } == "tok-ann" }
    }

    @Test fun keepAliveRunsWhileSignedInAndStopsOnSignOut() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitUntilAtLeastOneExists(hasText("Chats"), 30_000)
            until("keep-alive started") { shadowOf(app).nextStartedService?.component?.className == MessageKeepAliveService::class.java.name }
            rule.onNodeWithText("Profile").performClick()
            rule.onNodeWithText("Log out").performScrollTo().performClick()
            // The confirming button is told apart from the Profile row by having a dialog above
            // it.
            rule.onNode(hasText("Log out") and hasAnyAncestor(isDialog())).performClick()
            until("keep-alive stopped") { shadowOf(app).nextStoppedService?.component?.className == MessageKeepAliveService::class.java.name }
        }
    }

    @Test fun messageInTheBackgroundRaisesLocalNotification() {
        val conv = benApi.createDirect(ann.id)
        // A second Session for Ben with its own preference names and application context, so its
        // sign-in and socket don't touch Ann's.
        val benDevice = com.norneren.chat.Session(object : android.content.ContextWrapper(app) {
            override fun getApplicationContext() = this
            override fun getSharedPreferences(name: String, mode: Int) = super.getSharedPreferences("$name-ben", mode)
        }).apply { save(Fixtures.api().login(ben.publicId, "pw-Ben").first, ben) }
        var annOnline = false
        benDevice.onEvent("presence") { if (it.optString("userId") == ann.id) annOnline = it.optBoolean("online") }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.waitUntilAtLeastOneExists(hasText("Chats"), 30_000)
            var n = 0
            // A presence check is re-sent every 25th poll until Ann's socket is reported online,
            // so the message isn't sent before she is connected.
            until("Ann on the hub", 30_000) { if (n++ % 25 == 0) benDevice.emitPresenceCheck(listOf(ann.id)); annOnline }
            // Moving the activity to CREATED puts the app in the background; the message must then
            // raise a notification under the conversation id's hashCode.
            scenario.moveToState(Lifecycle.State.CREATED)
            benApi.sendText(conv, "psst", ben.id)
            until("local notification") { nm.getNotification(conv.hashCode())?.extras?.getString(Notification.EXTRA_TITLE) == "Ben" }
        }
        // Ben's socket is closed too, as the After hook only expires Ann's.
        benDevice.expireLocal()
    }

    @Test fun joinCallLinkOpensTheCallFromMainActivity() {
        val conv = benApi.createDirect(ann.id)
        val (_, url) = benApi.createCallLink(conv)
        // A view intent with the call link's URL, as a tapped link would deliver it.
        ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(app, MainActivity::class.java)).use {
            rule.waitUntilAtLeastOneExists(hasText("Connecting…"), 30_000)
            val id = benApi.calls().first().id
            until("joined on the server") { status(id) == "ONGOING" }
        }
    }

    private fun release(value: String) = Fixtures.api(Fixtures.adminToken()).adminSetConfig("release", value)

    @Test fun updateDialogDownloadsAndInstalls() {
        // 200,000 bytes, so the downloaded update.apk's length proves the whole file arrived.
        val apk = File(app.cacheDir, "stub.apk").apply { writeBytes(ByteArray(200_000) { it.toByte() }) }
        val url = Fixtures.api(annToken).uploadFile(apk, "application/vnd.android.package-archive")
        release(JSONObject().put("latestVersionCode", 200).put("latestVersionName", "2.0.0").put("notes", "Faster calls").put("apkUrl", url).toString())
        try {
            ActivityScenario.launch(MainActivity::class.java).use {
                rule.waitUntilAtLeastOneExists(hasText("Version 2.0.0"), 30_000)
                rule.onNodeWithText("Faster calls").assertExists()
                rule.onNodeWithText("Download").performClick()
                var install: Intent? = null
                // A found install intent is kept across polls, since each poll drains the
                // started-activity queue.
                until("install intent") { install = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW } ?: install; install != null }
                assertEquals(Intent.ACTION_VIEW, install!!.action)
                assertEquals("application/vnd.android.package-archive", install!!.type)
                assertEquals(200_000L, File(app.cacheDir, "update.apk").length())
            }
        } finally { release("") }
    }

    @Test fun forcedUpdateCannotBeDismissedAndNoUpdateSaysSo() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitUntilAtLeastOneExists(hasText("Chats"), 30_000)
            rule.onNodeWithText("Profile").performClick()
            rule.onNodeWithText("Check for updates").performScrollTo().performClick()
            until("no update") { ShadowToast.getTextOfLatestToast()?.startsWith("You're using the latest version") == true }
            // A forced release: the dialog must offer only the update, with no Later and no Close.
            release(JSONObject().put("latestVersionCode", 300).put("latestVersionName", "3.0.0").put("forceUpdate", true).put("apkUrl", "https://chat.example/uploads/x").toString())
            try {
                rule.onNodeWithText("Check for updates").performScrollTo().performClick()
                rule.waitUntilAtLeastOneExists(hasText("Version 3.0.0"), 30_000)
                rule.onNodeWithText("⬇️ Update Now").assertExists()
                rule.onNodeWithText("Later").assertDoesNotExist()
                rule.onNodeWithContentDescription("Close").assertDoesNotExist()
            } finally { release("") }
        }
    }
}
