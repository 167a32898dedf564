/*
 * Drives the Status tab and the chat-list tray from MainActivity against ChatServer, and checks
 * each UI action by reading the server's view through Fixtures' api. setUp registers a numbered
 * pair of users, makes them friends, posts the friend's stories through the API, then signs one of
 * them in; the class-level counter keeps names unique across tests. Media pickers are answered by
 * delivering a result to the activity's shadow for the activity started for result, and the
 * FileProvider root cache is cleared before each test so URIs resolve against the current
 * activity's cache directory. Most checks poll with until, which idles Compose before each server
 * query.
 */
package com.norneren.chat.status

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.norneren.chat.Fixtures.api
import com.norneren.chat.Fixtures.newUser
import com.norneren.chat.Fixtures.signIn
import com.norneren.chat.Fixtures.waitFor
import com.norneren.chat.MainActivity
import com.norneren.chat.data.User
import com.norneren.chat.effectsOnMainThread
import com.norneren.chat.stubs.ChatServer
import com.norneren.chat.ui.components.initials
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Status tab and tray from MainActivity against the chat server replacement. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(shadows = [com.norneren.chat.media.TestMic::class])
class StatusTest {
    companion object {
        @BeforeClass @JvmStatic fun startServer() = ChatServer.ensureStarted()
        /**
         * Kept in the companion because JUnit builds a new instance per test, so names such as
         * Amy1 and Amy2 stay distinct.
         */
        private var n = 0
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>().effectsOnMainThread()

    /**
     * Each pair is a token and its User; setUp fills both, and authorSeesWhoViewed fills them
     * itself.
     */
    private lateinit var me: Pair<String, User>
    private lateinit var friend: Pair<String, User>

    /** Me and a friend (who posted [posts]); signed in as [who] on the Status tab (or Chats). */
    /** FileProvider keeps its roots in a static cache, which would keep an earlier test's cache dir. */
    @org.junit.Before fun forgetFileProviderRoots() =
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    /**
     * The first call gives Amy1 and Bea1, because ++n runs for me and friend reuses that n;
     * asFriend signs in as the friend who owns posts, and statusTab false leaves the app on Chats.
     */
    private fun setUp(vararg posts: String, asFriend: Boolean = false, statusTab: Boolean = true) {
        me = newUser("Amy${++n}")
        friend = newUser("Bea$n")
        // Friendship is made before the stories are posted, and the tray and Status tab tests rely
        // on it.
        befriend(me, friend)
        posts.forEach { api(friend.first).createStory(it) }
        rule.signIn((if (asFriend) friend else me).second)
        if (statusTab) rule.onNodeWithText("Status").performClick()
    }

    private fun befriend(a: Pair<String, User>, b: Pair<String, User>) {
        api(a.first).friendRequest(b.second.id)
        // The friend is new, so the first pending request is taken to be the one just sent by a.
        api(b.first).acceptFriend(api(b.first).friendRequests().first().id)
    }

    /**
     * Reads stories through u's own token and id, i.e. what u is allowed to see.
     */
    private fun storiesSeenBy(u: Pair<String, User>) = api(u.first).stories(u.second.id)
    /**
     * Polls for up to 30 seconds and idles Compose before every check, so UI work started by a
     * click has run before the server is queried.
     */
    private fun until(check: () -> Boolean) = rule.waitUntil(30_000) { rule.waitForIdle(); check() }
    private fun openFriendPack() { rule.waitFor(friend.second.fullName); rule.onNodeWithText(friend.second.fullName).performClick() }

    @Test fun trayShowsFriendAndOpensTheViewer() {
        // statusTab false keeps the test on Chats, where the tray shows the friend's cell.
        setUp("tray hello", statusTab = false)
        rule.waitFor(friend.second.fullName)
        // The cell's ring (with the initials) opens the pack.
        rule.onNodeWithText(initials(friend.second.fullName)).performClick()
        // The story text appears only once the viewer has opened the friend's pack.
        rule.waitFor("tray hello")
    }

    /**
     * Posts from the composer's default text tab without choosing a colour and reads the result
     * back as the friend.
     */
    @Test fun postTextStatusWithColour() {
        setUp()
        rule.onNodeWithText("Add").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("first words")
        rule.onNodeWithText("Post").performClick()
        until { storiesSeenBy(friend).any { it.content == "first words" } }
        val s = storiesSeenBy(friend).single()
        // Type and background colour are compared as one pair, so a mismatch reports both.
        assertEquals("TEXT" to "#10b981", s.type to s.bgColor)
    }

    /** The composer's Photo tab: [pick] hands back a file of [bytes] named [name], as the system picker would. */
    private fun pickOnPhotoTab(pick: String, name: String, bytes: ByteArray) {
        // The source button started an activity for result; receiveResult answers that intent with
        // a file URI, as a picker would.
        rule.onNodeWithText("Add").performClick()
        rule.onNodeWithText("Photo").performClick()
        rule.onNodeWithText(pick).performClick()
        // The file is written into the activity's cache directory and handed over as a file URI,
        // not a content URI.
        val file = File(rule.activity.cacheDir, name).apply { writeBytes(bytes) }
        val shadow = shadowOf(rule.activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test fun postPhotoStatusFromGallery() {
        setUp()
        pickOnPhotoTab("Gallery", "status.jpg", byteArrayOf(9, 8, 7))
        // Lets the picked file be taken up before Post is clicked.
        rule.waitForIdle()
        rule.onNodeWithText("Post").performClick()
        until { storiesSeenBy(friend).any { it.type == "IMAGE" } }
        // !! fails the test if the story came back without a media URL; the URL must point under
        // the server's uploads path.
        assertTrue(storiesSeenBy(friend).single().mediaUrl!!.contains("/uploads/"))
    }

    @Test fun postVideoStatusFromGallery() {
        setUp()
        pickOnPhotoTab("Video", "clip.mp4", byteArrayOf(0, 0, 0, 24))
        // "Video selected" is shown once the picked clip has been accepted.
        rule.waitFor("Video selected")
        rule.onNodeWithText("Post").performClick()
        until { storiesSeenBy(friend).any { it.type == "VIDEO" } }
    }

    /** Recorded from the test microphone (TestMic): a second's recording, then posted. */
    @Test fun postVoiceStatus() {
        setUp()
        // Without the granted permission, the Record button would not start the test microphone.
        shadowOf(rule.activity.application).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        rule.onNodeWithText("Add").performClick()
        rule.onNodeWithText("Voice").performClick()
        rule.onNodeWithContentDescription("Record").performClick()
        // Waits just over a second between the two Record taps, so the recording is about a second
        // long.
        Thread.sleep(1_100)
        rule.onNodeWithContentDescription("Record").performClick()
        rule.waitFor("Voice ready")
        // The FileProvider's content, as a device serves it.
        val voice = rule.activity.cacheDir.listFiles { f -> f.name.startsWith("voice-") }!!.single()
        val uri = androidx.core.content.FileProvider.getUriForFile(rule.activity, "com.norneren.chat.files", voice)
        // The shadow content resolver serves nothing for a FileProvider URI unless a stream
        // supplier is registered for it.
        shadowOf(rule.activity.application.contentResolver).registerInputStreamSupplier(uri) { voice.inputStream() }
        rule.onNodeWithText("Post").performClick()
        until { storiesSeenBy(friend).any { it.type == "VOICE" } }
    }

    @Test fun postMusicStatus() {
        setUp()
        rule.onNodeWithText("Add").performClick()
        rule.onNodeWithText("Music").performClick()
        rule.onNodeWithText("Choose track").performClick()
        // Answers the track picker like pickOnPhotoTab does, then waits for the file name to show
        // as the chosen track.
        val track = File(rule.activity.cacheDir, "song.mp3").apply { writeBytes(byteArrayOf(1, 1, 2)) }
        val shadow = shadowOf(rule.activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(track)))
        rule.waitFor("song.mp3")
        rule.onNodeWithText("Post").performClick()
        until { storiesSeenBy(friend).any { it.type == "MUSIC" } }
        val s = storiesSeenBy(friend).single()
        // The file name becomes the music title, and the audio must be uploaded under the uploads
        // path.
        assertEquals("song.mp3", s.musicTitle)
        assertTrue(s.musicUrl!!.contains("/uploads/"))
    }

    @Test fun viewerAutoAdvancesAndMarksViewed() {
        // The friend posts two stories, so reaching "Viewed updates" requires the viewer to have
        // moved past the first by itself.
        setUp("one", "two")
        openFriendPack()
        rule.waitFor("one")
        rule.waitFor("Viewed updates")
        // Reads the counts as the author: each of the two stories must have exactly one view, from
        // me.
        until { api(friend.first).stories(friend.second.id).all { it.viewCount == 1 } }
    }

    @Test fun likeAStory() {
        setUp("like me")
        openFriendPack()
        rule.waitFor("like me")
        rule.onNodeWithContentDescription("Like").performClick()
        // single() also checks that the pack still holds only the one story.
        until { api(friend.first).stories(friend.second.id).single().likeCount == 1 }
    }

    @Test fun replyArrivesAsChatMessage() {
        setUp("reply here")
        openFriendPack()
        rule.waitFor("reply here")
        rule.onNode(hasSetTextAction()).performTextInput("nice one")
        rule.onNodeWithContentDescription("Send reply").performClick()
        until {
            // The reply must land in a conversation between the friend and me, found from the
            // friend's list by its other user.
            val chat = api(friend.first).conversations(myId = friend.second.id).firstOrNull { it.otherUser?.id == me.second.id }
            chat != null && api(friend.first).messages(chat.id, friend.second.id).any { it.content == "nice one" }
        }
    }

    @Test fun authorSeesWhoViewed() {
        me = newUser("Cal${++n}").also { c -> friend = newUser("Dot$n"); befriend(c, friend) }
        // optString("id") reads the new story's id from the create response for the view call
        // below.
        val id = api(me.first).createStory("seen?").optString("id")
        api(friend.first).viewStory(id)
        rule.signIn(me.second)
        rule.onNodeWithText("Status").performClick()
        rule.waitFor(" views", substring = true)
        rule.onNodeWithText("My status").performClick()
        rule.waitFor("seen?")
        // Tapping the view count "1" opens the list of viewers, which must name the friend.
        rule.onNodeWithText("1").performClick()
        rule.waitFor("1 views")
        rule.waitFor(friend.second.fullName)
    }

    /** H97, H104: a friend's story posted and my story's views counted while I'm signed in show when the Status tab opens. */
    @Test fun storiesAndViewsReloadWhenTheStatusTabOpens() {
        // Stays on Chats so the later story and view happen while signed in but away from the
        // Status tab.
        setUp(statusTab = false)
        val id = api(me.first).createStory("mine").optString("id")
        rule.onNodeWithText("Status").performClick()
        rule.waitFor("0 views", substring = true)
        rule.onNodeWithText("Chats").performClick()
        // The view and the new story are made while Chats is shown, so only reopening the Status
        // tab can bring them.
        api(friend.first).viewStory(id)
        api(friend.first).createStory("new one")
        rule.onNodeWithText("Status").performClick()
        rule.waitFor("1 views", substring = true)
        rule.waitFor(friend.second.fullName)
    }

    @Test fun deleteMyStory() {
        // asFriend signs in as the story's author, so "My status" holds "gone soon".
        setUp("gone soon", asFriend = true)
        rule.waitFor(" views", substring = true)
        rule.onNodeWithText("My status").performClick()
        rule.waitFor("gone soon")
        // The last "More" on screen is the one taken as the story's menu in the viewer.
        rule.onAllNodesWithContentDescription("More").onLast().performClick()
        rule.onNodeWithText("Delete story").performClick()
        rule.onNodeWithText("Delete").performClick()
        until { api(friend.first).stories(friend.second.id).isEmpty() }
        // The empty My status prompt comes back once the only story is deleted.
        rule.waitFor("Tap to add a status update")
    }

    @Test fun muteAndUnmuteAFriendsStatus() {
        setUp("quiet please")
        rule.waitFor(friend.second.fullName)
        // A long press toggles the mute, which moves the friend into "Muted updates"; a second
        // long press moves them back.
        rule.onNodeWithText(friend.second.fullName).performTouchInput { longClick() }
        rule.waitFor("Muted updates")
        rule.onNodeWithText(friend.second.fullName).performTouchInput { longClick() }
        rule.waitUntil(30_000) { rule.onAllNodes(hasText("Muted updates")).fetchSemanticsNodes().isEmpty() }
    }

    @Test fun privacyExceptHidesFromExceptedFriend() {
        setUp()
        // A third friend is needed to show that only the excepted friend loses the story.
        val other = newUser("Eli${++n}").also { befriend(me, it) }
        // The first "More" on the Status tab is taken to open its privacy choices.
        rule.onAllNodesWithContentDescription("More").onFirst().performClick()
        rule.onNodeWithText("My friends except…").performClick()
        rule.waitFor(friend.second.fullName)
        rule.onNodeWithText(friend.second.fullName).performClick()
        rule.onNodeWithText("Done").performClick()
        // The saved settings must list exactly the friend's id as excepted before the story is
        // posted.
        until { api(me.first).userSettings().statusExceptIds == listOf(friend.second.id) }
        rule.onNodeWithText("Add").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("not for bea")
        rule.onNodeWithText("Post").performClick()
        until { storiesSeenBy(other).any { it.content == "not for bea" } }
        // The excepted friend must not see any story of mine, not just this one.
        assertTrue(storiesSeenBy(friend).none { it.userId == me.second.id })
    }
}
