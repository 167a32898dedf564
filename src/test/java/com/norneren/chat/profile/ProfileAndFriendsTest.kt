package com.norneren.chat.profile

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.material3.Text
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.norneren.chat.data.Api
import com.norneren.chat.data.FriendRequestRow
import com.norneren.chat.data.FriendRow
import com.norneren.chat.data.User
import com.norneren.chat.ui.FriendsScreen
import com.norneren.chat.ui.MediaPolicy
import com.norneren.chat.ui.NorneRenI18n
import com.norneren.chat.ui.ProfileScreen
import com.norneren.chat.ui.ProfileSection
import com.norneren.chat.ui.ProfileSectionPage
import com.norneren.chat.ui.ProvideNorneRenFont
import com.norneren.chat.ui.sectionTitle
import com.norneren.chat.ui.theme.AppTheme
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.robolectric.Shadows.shadowOf
import android.os.Looper

/** The Friends tab, the Profile tab and the profile section pages, driven with data objects and callbacks. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
class ProfileAndFriendsTest {
    // Effects resume on the main thread, as under the app's own recomposer, so the pages' toasts run there.
    @get:Rule val rule = createComposeRule(kotlinx.coroutines.Dispatchers.Main)
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val me = User("u1", "SH-1", "ann", "Ann Lee", about = "hi")
    private val bob = User("u2", "SH-2", "bob", "Bob Roy", isOnline = true)
    private val cat = User("u3", "SH-3", "cat", "Cat Poe")
    private val api = Api { "t" }
    private val events = mutableListOf<String>()

    @After fun reset() { NorneRenI18n.setLang(ctx, "en"); NorneRenI18n.setFontSize(ctx, "M"); AppTheme.set(ctx, "System") }

    @Test
    fun friendsRequestsAndFriendSheet() {
        rule.setContent {
            FriendsScreen(
                listOf(FriendRow("f2", bob), FriendRow("f3", cat)),
                listOf(FriendRequestRow("r1", User("u4", "SH-4", "dee", "Dee In"), true), FriendRequestRow("r2", User("u5", "SH-5", "eve", "Eve Out"), false)),
                onOpen = { events += "open ${it.id}" }, onAdd = { events += "add" },
                onAccept = { events += "accept ${it.id}" }, onDecline = { events += "decline ${it.id}" },
                onVoice = { events += "voice ${it.id}" }, onVideo = { events += "video ${it.id}" }, onInfo = { events += "info ${it.id}" },
                onBlock = { events += "block ${it.id}" }, onReport = { events += "report ${it.id}" },
            )
        }
        rule.onNodeWithText("Eve Out").assertDoesNotExist() // outgoing requests are not listed
        rule.onNodeWithText("Accept").performClick()
        rule.onNodeWithText("Decline").performClick()
        rule.onNodeWithText("Add").performClick()
        rule.onNodeWithText("Cat Poe").performClick()
        rule.onNodeWithText("online").assertExists() // Bob's presence
        for (action in listOf("Voice", "Video", "Profile", "Block", "Report", "Message")) {
            rule.onNodeWithContentDescription("More for Bob Roy").performClick()
            if (action in listOf("Voice", "Video", "Message")) rule.onNodeWithContentDescription(action).performClick()
            else rule.onNodeWithText(action).performClick()
        }
        assertEquals(
            listOf("accept r1", "decline r1", "add", "open u3", "voice u2", "video u2", "info u2", "block u2", "report u2", "open u2"),
            events,
        )
    }

    @Test
    fun profileMenuOpensSectionsFollowsLanguageAndConfirmsLogout() {
        rule.setContent { ProfileScreen(me, onLogout = { events += "logout" }, onOpen = { events += it.name }) }
        for (row in listOf("Referral Center", "Linked devices", "Privacy", "Appearance", "Blocked")) rule.onNodeWithText(row).performScrollTo().performClick()
        rule.onNodeWithContentDescription("Search").performClick()
        rule.onNodeWithText("SETTINGS").performScrollTo()
        NorneRenI18n.setLang(ctx, "mr")
        rule.onNodeWithText("सेटिंग्ज").assertExists()
        rule.onNodeWithText("Log out").performScrollTo().performClick()
        assertEquals(listOf("Referrals", "Devices", "Privacy", "Appearance", "Blocked", "Search"), events)
        rule.onNodeWithText("Log out?").assertExists()
        rule.onNode(hasText("Log out") and hasAnyAncestor(isDialog())).performClick()
        assertEquals("logout", events.last())
    }

    @Test
    fun everySectionPageRendersUnderItsTitleAndGoesBack() {
        var section by mutableStateOf<ProfileSection?>(ProfileSection.Edit)
        rule.setContent {
            ProfileSectionPage(section, me, api, onBack = { events += "back" }, onOpenRoom = {}, onLogout = {}, onUserUpdated = {}, onOpenSection = { section = it })
        }
        val pages = ProfileSection.entries - ProfileSection.Overview - ProfileSection.Updates
        for (s in pages) {
            section = s
            rule.onNodeWithText(sectionTitle(s)).assertExists()
        }
        rule.onNodeWithContentDescription("Back").performClick()
        assertEquals(listOf("back"), events)
        section = null
        rule.onNodeWithContentDescription("Back").assertDoesNotExist()
    }

    @Test
    fun appearanceLanguageAndFontSizeApplyAtOnce() {
        var section by mutableStateOf(ProfileSection.Appearance)
        rule.setContent {
            ProvideNorneRenFont { Text("scale ${LocalDensity.current.fontScale}") }
            ProfileSectionPage(section, me, api, {}, {}, {}, {}, {})
        }
        rule.onNodeWithText("Dark").performClick()
        assertTrue(AppTheme.isDark(systemDark = false))
        rule.onNodeWithText("Large").performClick()
        rule.onNodeWithText("scale 1.15").assertExists()
        assertEquals("L", ctx.getSharedPreferences("tring", 0).getString("font_scale", null))
        section = ProfileSection.Language
        rule.onNodeWithText("हिन्दी").performClick()
        assertEquals("hi", NorneRenI18n.getLang())
        section = ProfileSection.Search
        rule.onNodeWithText("सेटिंग्स").assertExists() // the page title follows the language
    }

    @Test
    fun storageChoiceDrivesAutoDownloadAndSearchOpensPage() {
        var section by mutableStateOf(ProfileSection.Storage)
        rule.setContent { ProfileSectionPage(section, me, api, {}, {}, {}, {}, { events += it.name; section = it }) }
        assertTrue(MediaPolicy.autoDownload(ctx, "VOICE"))
        rule.onNodeWithText("Photos").performClick()
        rule.onNodeWithText("Never").performClick()
        rule.onNodeWithText("Never").assertExists() // the row shows the new choice, the picker is closed
        assertEquals("Never", ctx.getSharedPreferences("tring", 0).getString("dl_photos", null))
        assertFalse(MediaPolicy.autoDownload(ctx, "IMAGE"))
        section = ProfileSection.Search
        rule.onNode(hasSetTextAction()).performTextInput("dark")
        rule.onNodeWithText("Privacy").assertDoesNotExist()
        rule.onNodeWithText("Appearance").performClick()
        assertEquals(listOf("Appearance"), events)
        rule.onNodeWithText("Font size".uppercase()).assertExists()
    }

    @Test
    fun editProfileSaveReachesTheServerAndReportsItsAnswer() {
        rule.setContent { ProfileSectionPage(ProfileSection.Edit, me, api, { events += "back" }, {}, {}, { events += "updated" }, {}) }
        rule.onNodeWithText("Ann Lee").performTextReplacement("Ann B")
        rule.onNodeWithText("Save").performClick()
        rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() != null }
        // No server answers here, so the save fails: the page stays, the error is shown, Save is offered again.
        assertEquals(emptyList<String>(), events)
        rule.waitUntil(15_000) { runCatching { rule.onNodeWithText("Save").assertExists() }.isSuccess }
    }

    @Test
    fun logoutOthersCallsTheServerAndClearsBusyWhateverItAnswers() = kotlinx.coroutines.runBlocking {
        val busy = mutableStateOf<String?>("all")
        com.norneren.chat.ui.logoutOtherSessions(api, busy, ctx, this, mutableStateOf(false), mutableStateOf(emptyList()))
        assertEquals(null, busy.value)
        assertTrue(ShadowToast.getTextOfLatestToast().isNotBlank())
    }
}
