/*
 * UI tests through MainActivity for creating, joining and running groups, with users and
 * friendships set up through the Api and results checked against it again. A file-level counter
 * suffixes every user and group name, keeping names unique across tests that share one server.
 * GroupsTest covers creating a group from friends, including a failed attempt while the server is
 * unreachable, and joining by a valid or reset invite link. GroupInfoTest builds a group with
 * show() and drives the info screen's admin actions and a plain member's exit. Screens load
 * asynchronously, so every check polls with waitFor or waitUntil.
 */
package com.norneren.chat.groups

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.norneren.chat.Fixtures.api
import com.norneren.chat.Fixtures.newUser
import com.norneren.chat.Fixtures.signIn
import com.norneren.chat.Fixtures.waitFor
import com.norneren.chat.MainActivity
import com.norneren.chat.NorneRenChatApplication
import com.norneren.chat.data.User
import com.norneren.chat.effectsOnMainThread
import com.norneren.chat.stubs.ChatServer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Shared by both classes here; incremented before use, so each name gets a new suffix.
 */
private var n = 0

/** Two friends of [a] made for a group: token to user each. */
private fun friendsOf(a: Pair<String, User>, vararg names: String) = names.map { name ->
    newUser("$name${++n}").also { f ->
        api(a.first).friendRequest(f.second.id)
        // Each new friend has only the request from a, so first() is that request.
        api(f.first).acceptFriend(api(f.first).friendRequests().first().id)
    }
}

/** Creating and joining groups from MainActivity against the chat server replacement. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class GroupsTest {
    companion object {
        @BeforeClass @JvmStatic fun startServer() = ChatServer.ensureStarted()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>().effectsOnMainThread()

    /**
     * The New group entry sits in the menu behind the Add button.
     */
    private fun newGroupDialog() {
        rule.onNodeWithContentDescription("Add").performClick()
        rule.onNodeWithText("New group").performClick()
    }

    /**
     * Reuses the new-group dialog, switching it to the invite-link field.
     */
    private fun joinByLink(link: String) {
        newGroupDialog()
        rule.onNodeWithText("Have an invite link?").performClick()
        rule.onNodeWithText("Invite link").performTextInput(link)
        rule.onNodeWithText("Join").performClick()
    }

    @Test fun createGroupWithFriends() {
        val me = newUser("Gil${++n}")
        val (bo, cy) = friendsOf(me, "Bo", "Cy")
        rule.signIn(me.second)
        // Fills the dialog and picks both friends; the reachable switch is set just before Create
        // so the friend list loads from a working server.
        fun create(reachable: Boolean) {
            newGroupDialog()
            rule.onNodeWithText("Group name").performTextInput("Crew$n")
            // Friends load asynchronously, so the first name must appear before any tap.
            rule.waitFor(bo.second.fullName)
            rule.onNodeWithText(bo.second.fullName).performClick()
            rule.onNodeWithText(cy.second.fullName).performClick()
            ChatServer.reachable = reachable
            rule.onNodeWithText("Create").performClick()
        }
        // A failed create says why: the toast is made on the IO thread and shown on the main one.
        try { create(false); rule.waitUntil(30_000) { rule.waitForIdle(); ShadowToast.showedToast("Request failed (503)") } } finally { ChatServer.reachable = true }
        // The second attempt runs the whole dialog again with the server reachable.
        create(true)
        rule.waitFor("Type a message...") // the new group's chat opens
        rule.waitFor("Crew$n")
        // single() also proves the failed attempt created no group.
        val group = api(me.first).conversations(myId = me.second.id).single { it.type == "GROUP" }
        // The creator is a member alongside both picked friends.
        assertEquals(setOf(me.second.id, bo.second.id, cy.second.id), api(me.first).groupInfo(group.id).members.map { it.id }.toSet())
    }

    @Test fun joinGroupByPastedLink() {
        val owner = newUser("Hub${++n}")
        val title = "Open$n"
        val gid = api(owner.first).createGroup(title, emptyList())
        // The link is the second part of the invite pair.
        val link = api(owner.first).groupInvite(gid).second
        val me = newUser("Ivy${++n}")
        rule.signIn(me.second)
        joinByLink(link)
        rule.waitFor(title)
        assertTrue(api(owner.first).groupInfo(gid).members.any { it.id == me.second.id })
    }

    @Test fun joinWithResetLinkIsRefused() {
        val owner = newUser("Kit${++n}")
        val gid = api(owner.first).createGroup("Shut$n", emptyList())
        val old = api(owner.first).groupInvite(gid).second
        // Resetting makes the link fetched above invalid.
        api(owner.first).resetGroupInvite(gid)
        val me = newUser("Lu${++n}")
        rule.signIn(me.second)
        joinByLink(old)
        // Polls the latest toast until it carries the refusal text.
        rule.waitUntil(30_000) { rule.waitForIdle(); ShadowToast.getTextOfLatestToast() == "This invite link is invalid or was reset" }
        // The refused user was not added.
        assertTrue(api(owner.first).groupInfo(gid).members.none { it.id == me.second.id })
    }
}

/** Group info, opened from the group chat's header from MainActivity, against the chat server replacement. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class GroupInfoTest {
    companion object {
        @BeforeClass @JvmStatic fun startServer() = ChatServer.ensureStarted()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>().effectsOnMainThread()

    /**
     * These four are set by show(), so every test must call it first.
     */
    private lateinit var admin: Pair<String, User>
    private lateinit var bo: Pair<String, User>
    private lateinit var di: Pair<String, User>
    private lateinit var gid: String

    /** Admin with friends Bo and Cy in the group, and friend Di outside it; signed in as the admin, or as Bo, the group's info opened from its chat header. */
    private fun show(asBo: Boolean = false) {
        admin = newUser("Ann${++n}")
        // Cy is used only inside show(), as the member whose name marks the loaded member list.
        val (b, c, d) = friendsOf(admin, "Bo", "Cy", "Di")
        bo = b; di = d
        gid = api(admin.first).createGroup("Crew$n", listOf(b.second.id, c.second.id))
        // Signs in as the admin by default, or as Bo for the member test.
        rule.signIn((if (asBo) bo else admin).second)
        rule.waitFor("Crew$n")
        // This tap opens the chat from the list; the next tap on the same title in the chat header
        // opens the info screen.
        rule.onNodeWithText("Crew$n").performClick()
        rule.waitFor("Type a message...")
        rule.onNodeWithText("Crew$n").performClick()
        // Cy's name appearing shows the member list has loaded.
        rule.waitFor(c.second.fullName)
    }

    /**
     * Runs after each test and ends the application's local session.
     */
    @org.junit.After fun disconnect() = (rule.activity.application as NorneRenChatApplication).session.expireLocal()

    /**
     * Scrolls first because the item may sit below the visible part of the screen.
     */
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    private fun info() = api(admin.first).groupInfo(gid)
    /**
     * Idles Compose on every poll and gives up after 30 seconds.
     */
    private fun until(check: () -> Boolean) = rule.waitUntil(30_000) { rule.waitForIdle(); check() }
    /**
     * Takes the first clip item's text; throws while the clipboard is empty, so the copy test
     * wraps its first read in runCatching.
     */
    private fun clip() = (rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    @Test fun viewInfoAndMembers() {
        show()
        // Three members: the admin, Bo and Cy.
        rule.waitFor("Group · 3 members", substring = true)
        rule.onNodeWithText("You").assertExists()
        rule.onNodeWithText(bo.second.fullName).assertExists()
        // The label shows the admin's role.
        rule.onNodeWithText("Group admin").assertExists()
    }

    @Test fun renameGroup() {
        show()
        tap("Edit name")
        // The dialog's only editable field.
        rule.onNode(hasSetTextAction()).performTextReplacement("Renamed$n")
        rule.onNodeWithText("Save").performClick()
        // Waits on the server's title first, then on the screen.
        until { info().title == "Renamed$n" }
        rule.waitFor("Renamed$n")
    }

    @Test fun editDescription() {
        show()
        tap("Add group description")
        rule.onNode(hasSetTextAction()).performTextInput("Weekend rides")
        rule.onNodeWithText("Save").performClick()
        rule.waitFor("Weekend rides")
        assertEquals("Weekend rides", info().description)
    }

    @Test fun changeIconFromPickedImageKeepsMyPhoto() {
        show()
        tap("Change group icon")
        // Four bytes written as the picked file; the test does not need a real image.
        val picked = File(rule.activity.cacheDir, "icon.png").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        val shadow = shadowOf(rule.activity)
        // Answers the next activity started for result with the file's URI, as if the user picked
        // it.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        until { info().avatar != null }
        assertTrue(info().avatar!!.contains("/uploads/"))
        // Uploading the group icon leaves the admin's own profile photo unset.
        assertNull(api(admin.first).me()?.profilePhoto)
    }

    @Test fun addMember() {
        show()
        tap("Add members")
        rule.waitFor(di.second.fullName)
        rule.onNodeWithText(di.second.fullName).performClick()
        // Confirms the picked friend in the add-members screen.
        rule.onNodeWithText("Add").performClick()
        until { info().members.any { it.id == di.second.id } }
        rule.waitFor(di.second.fullName)
    }

    @Test fun removeMember() {
        show()
        tap(bo.second.fullName)
        // Tapping the member opens a menu that holds the remove action.
        rule.onNodeWithText("Remove ${bo.second.fullName}").performClick()
        until { info().members.none { it.id == bo.second.id } }
        // Waits until no node shows Bo's name.
        rule.waitUntil(30_000) { rule.onAllNodes(hasText(bo.second.fullName)).fetchSemanticsNodes().isEmpty() }
    }

    @Test fun makeThenDismissAdmin() {
        show()
        tap(bo.second.fullName)
        rule.onNodeWithText("Make group admin").performClick()
        until { info().members.single { it.id == bo.second.id }.role == "ADMIN" }
        // Two labels: the admin's and Bo's.
        rule.waitUntil(30_000) { rule.onAllNodes(hasText("Group admin")).fetchSemanticsNodes().size == 2 }
        tap(bo.second.fullName)
        rule.onNodeWithText("Dismiss as admin").performClick()
        until { info().members.single { it.id == bo.second.id }.role == "MEMBER" }
    }

    @Test fun copyThenResetInviteLink() {
        show()
        tap("Copy link")
        // Waits until the clipboard holds a join link.
        until { runCatching { clip() }.getOrNull()?.contains("/join-group/") == true }
        val old = clip()
        tap("Reset link")
        until { clip() != old }
        assertNotEquals(old, clip())
        val outsider = newUser("Out${++n}")
        // The last path segment is the invite code; the old one no longer joins.
        assertTrue(runCatching { api(outsider.first).joinGroup(old.substringAfterLast('/')) }.isFailure)
        // The new code joins and returns the group's id.
        assertEquals(gid, api(outsider.first).joinGroup(clip().substringAfterLast('/')))
    }

    @Test fun memberSeesNoAdminActionsAndLeaves() {
        show(asBo = true)
        // A plain member sees no admin-only actions.
        rule.onNodeWithText("Edit name").assertDoesNotExist()
        rule.onNodeWithText("Reset link").assertDoesNotExist()
        tap("Exit group")
        rule.onNodeWithText("Exit").performClick()
        // The group disappears from the screen first, then from Bo's conversations on the server.
        rule.waitUntil(30_000) { rule.onAllNodes(hasText("Crew$n")).fetchSemanticsNodes().isEmpty() }
        until { api(bo.first).conversations(myId = bo.second.id).none { it.id == gid } }
    }
}
