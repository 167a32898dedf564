package com.norneren.chat

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.norneren.chat.Fixtures.api
import com.norneren.chat.Fixtures.newUser
import com.norneren.chat.Fixtures.signIn
import com.norneren.chat.Fixtures.waitFor
import com.norneren.chat.stubs.ChatServer
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Saved accounts, E2EE keys at start and the tabs, from MainActivity against stubs/. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AccountsTest {
    companion object {
        @BeforeClass @JvmStatic fun startServer() = ChatServer.ensureStarted()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    private fun tab(name: String) = rule.onAllNodesWithText(name).fetchSemanticsNodes().size.let { rule.onAllNodesWithText(name)[it - 1].performClick() }
    private fun row(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test fun addSwitchAndLogOutFallsBackToTheOtherAccount() {
        val (_, ann) = newUser("Ann-acc")
        val (_, bob) = newUser("Bob-acc")
        rule.signIn(ann)
        tab("Profile")
        row("Add account")
        rule.signIn(bob)
        tab("Profile")
        row(ann.fullName)
        rule.waitUntil(30_000) { session().user?.id == ann.id }
        tab("Profile")
        row("Log out")
        rule.onAllNodesWithText("Log out").let { it[it.fetchSemanticsNodes().size - 1].performClick() }
        rule.waitUntil(30_000) { session().user?.id == bob.id }
        rule.waitFor("Chats")
        assertTrue(session().accounts().none { it.user.id == ann.id })
    }

    @After fun disconnect() = session().expireLocal()

    private fun session() = (rule.activity.application as NorneRenChatApplication).session

    @Test fun keysArePublishedAtStartAndTabsShowTheirScreens() {
        val (annToken, ann) = newUser("Ann-keys")
        val (_, bob) = newUser("Bob-keys")
        rule.signIn(ann)
        val conv = api(annToken).createDirect(bob.id)
        rule.waitUntil(30_000) { api(annToken).conversationMemberKeys(conv).first.any { it.userId == ann.id } }
        tab("Calls"); rule.waitFor("Calls")
        tab("Friends"); rule.waitFor("Friends")
        tab("Profile"); rule.waitFor("Log out")
        tab("Chats"); rule.waitFor("+ Folder")
        assertTrue(rule.onAllNodesWithText("Admin").fetchSemanticsNodes().isEmpty())
    }
}
