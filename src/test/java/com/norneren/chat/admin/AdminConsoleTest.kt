package com.norneren.chat.admin

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.norneren.chat.data.Api
import com.norneren.chat.ui.AdminAnalyticsHourItem
import com.norneren.chat.ui.AdminAnalyticsSummaryItem
import com.norneren.chat.ui.AdminBroadcastSendButton
import com.norneren.chat.ui.AdminMessageViewerItem
import com.norneren.chat.ui.AdminReportItem
import com.norneren.chat.ui.AdminScreensLazyListLambda
import com.norneren.chat.ui.AdminSection
import com.norneren.chat.ui.AdminStoryRow
import com.norneren.chat.ui.AdminUsersPageItem
import com.norneren.chat.ui.AdminUsersPageItemContent
import com.norneren.chat.ui.UserPane
import com.norneren.chat.ui.adminScreenContent
import com.norneren.chat.ui.runReportAction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * The admin console's screens driven with data objects and callbacks. The Api has no token and no
 * server answers, so every admin call it makes fails: those tests check the failure paths.
 */
@RunWith(RobolectricTestRunner::class)
class AdminConsoleTest {
    @get:Rule val rule = createComposeRule()
    private val api = Api { null }
    private fun o(s: String) = JSONObject(s)
    // Resumes on the main looper after IO, as the app's screens do.
    private val main = CoroutineScope(Dispatchers.Main)
    private fun settle(done: () -> Boolean) = rule.waitUntil(30_000) { ShadowLooper.idleMainLooper(); done() }
    private fun see(text: String) = rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text))

    @Test fun menuOpensEverySectionAndBackReturnsHome() {
        var section by mutableStateOf(AdminSection.Home)
        var left = false
        rule.setContent { adminScreenContent(api, section, { section = it }, "", "", "", "", AdminSection.Home, { _, _ -> }, { _, _ -> }) { left = true } }
        val rows = listOf("Dashboard", "Analytics", "Users", "Referrals", "Reports", "Audit log", "Broadcast", "Config", "Groups", "Status posts", "Call log", "Export")
        rows.forEachIndexed { i, row ->
            see(row)
            rule.onNodeWithText(row).performClick()
            assertEquals(row, AdminSection.entries.filter { it != AdminSection.User && it != AdminSection.Thread }[i + 1], section)
            rule.onNodeWithContentDescription("Back").performClick()
            assertEquals(AdminSection.Home, section)
        }
        rule.onNodeWithText("Admin Panel").assertExists()
        rule.onNodeWithContentDescription("Back").performClick()
        assertTrue(left)
    }

    @Test fun backFromThreadGoesToItsReturnThenHome() {
        var section by mutableStateOf(AdminSection.Thread)
        rule.setContent { adminScreenContent(api, section, { section = it }, "u1", "Ann", "c1", "Team", AdminSection.User, { _, _ -> }, { _, _ -> }) {} }
        rule.onNodeWithText("Team").assertExists()
        rule.onNodeWithContentDescription("Back").performClick()
        assertEquals(AdminSection.User, section)
        rule.onNodeWithText("Ann").assertExists()
        // returnTo is still User, the page itself: back goes Home rather than in a loop.
        rule.onNodeWithContentDescription("Back").performClick()
        assertEquals(AdminSection.Home, section)
    }

    @Test fun analyticsBarsAndCallAndStorageTotals() {
        val hours = JSONArray("[{hour:7,count:4},{hour:18,count:2}]")
        rule.setContent {
            LazyColumn {
                items(2) { AdminAnalyticsHourItem(hours)(this, it) }
                item { AdminAnalyticsSummaryItem(o("{totalCalls:5,last7Days:2,totalDuration:125}"), o("{totalStorage:1536}"), o("{images:3145728}"))(this) }
            }
        }
        rule.onNodeWithText("07h").assertExists()
        rule.onNodeWithText("18h").assertExists()
        rule.onNodeWithText("Total 5  ·  last 7 days 2  ·  2:05").assertExists()
        rule.onNodeWithText("Storage 1.5 KB").assertExists()
        rule.onNodeWithText("images  ·  3.0 MB").assertExists()
    }

    @Test fun userRowsOpenByIdAndPagerStopsAtTotal() {
        val rows = listOf(o("{id:'u1',username:'ann',fullName:'Ann Lee',role:'ADMIN',status:'ACTIVE'}"))
        val page = mutableIntStateOf(2)
        val total = mutableIntStateOf(85)
        var opened = ""
        rule.setContent {
            LazyColumn {
                items(1) { AdminUsersPageItemContent(rows) { id, name -> opened = "$id/$name" }(this, it) }
                item { AdminUsersPageItem(page, total)(this) }
            }
        }
        rule.onNodeWithText("@ann · ADMIN · ACTIVE").assertExists()
        rule.onNodeWithText("Ann Lee").performClick()
        assertEquals("u1/ann", opened)
        rule.onNodeWithText("Next").performClick()
        assertEquals(3, page.intValue)
        rule.onNodeWithText("Next").assertIsNotEnabled()
    }

    @Test fun userPagePanesOpenChatsAndUsersAndActionsWaitForConfirm() {
        val user = o("{id:'u1',fullName:'Ann',username:'ann',role:'USER',status:'ACTIVE'}")
        val chats = listOf(o("{id:'c1',type:'DIRECT',otherUser:{id:'u2',fullName:'Bob'},messageCount:3}"))
        val devices = listOf(o("{id:'d1',deviceName:'Pixel',deviceType:'ANDROID'}"))
        val activity = listOf(o("{action:'REVOKE_DEVICE',admin:{fullName:'Root'},target:{fullName:'Ann'},reason:'lost phone'}"))
        val referrals = listOf(o("{code:'AB12',usedByUser:{id:'u3',fullName:'Cy'}}"), o("{code:'CD34'}"))
        val pane = mutableStateOf(UserPane.Profile)
        val confirm = mutableStateOf<String?>(null)
        val err = mutableStateOf<String?>(null)
        val reason = mutableStateOf("")
        val opened = mutableListOf<String>()
        rule.setContent {
            val body = AdminScreensLazyListLambda(
                emptyList(), chats, user, devices, emptyList(), activity, referrals, emptyList(), o("{messages:12}"), pane, reason,
                o("{id:'u9',fullName:'Zed'}"), JSONObject(), main, api, "u1", LocalContext.current, {},
                confirm, mutableStateOf(null), err, { id, n -> opened += "user $id/$n" }, { id, n -> opened += "thread $id/$n" },
            )
            LazyColumn { body(this) }
        }
        rule.onNodeWithText("0 friends · 1 chats").assertExists()
        rule.onNodeWithText("12").assertExists()
        rule.onNodeWithText("Chats").performClick()
        rule.onNodeWithText("User").performClick()
        rule.onNodeWithText("Bob").performClick()
        assertEquals(listOf("user u2/Bob", "thread c1/Bob"), opened)
        rule.onNodeWithText("Activity").performClick()
        rule.onNodeWithText("Root → Ann").assertExists()
        rule.onNodeWithText("Referrals").performClick()
        see("Unused")
        rule.onNodeWithText("Used by Cy").performClick()
        rule.onNodeWithText("Invited by Zed").performClick()
        assertEquals(listOf("user u3/Cy", "user u9/Zed"), opened.drop(2))
        rule.onNodeWithText("Devices").performClick()
        see("Revoke")
        rule.onNodeWithText("Revoke").performClick()
        assertEquals("device:d1", confirm.value)
        rule.onNode(hasText("Revoke this device?")).assertExists()
        rule.onNodeWithText("Reason").performTextInput("stolen")
        rule.onNode(hasText("Revoke") and hasAnyAncestor(isDialog())).performClick()
        assertNull(confirm.value)
        // Refused (no session): the error shows on the page and the typed reason is kept.
        settle { err.value != null }
        assertEquals("stolen", reason.value)
        rule.onNodeWithText("Suspend").performClick()
        rule.onNodeWithText("Suspend Ann?").assertExists()
        rule.onNodeWithText("Cancel").performClick()
        assertNull(confirm.value)
    }

    @Test fun openReportOffersActionsAndSuspendOnlyAsksForConfirm() {
        val open = o("{id:'r1',reason:'SPAM',status:'OPEN',reporter:{id:'u1',fullName:'Ann'},reported:{id:'u2',fullName:'Bob'}}")
        val closed = o("{id:'r2',reason:'ABUSE',status:'RESOLVED',reported:{id:'u3',fullName:'Cy'}}")
        val confirm = mutableStateOf<JSONObject?>(null)
        var opened = ""
        rule.setContent {
            val scope = rememberCoroutineScope()
            LazyColumn { items(2) { AdminReportItem(listOf(open, closed), { _, u -> opened = u.optString("id") }, scope, api, mutableStateOf(false), mutableStateOf(emptyList()), confirm)(this, it) } }
        }
        rule.onNodeWithText("Ann reported Bob").assertExists()
        rule.onAllNodesWithText("Resolve").assertCountEquals(1)
        rule.onNodeWithText("Suspend").performClick()
        assertSame(open, confirm.value)
        rule.onAllNodesWithText("View")[1].performClick()
        assertEquals("u3", opened)
    }

    @Test fun refusedSuspendFromReportNeitherToastsNorReloads() {
        val rows = mutableStateOf(listOf(o("{id:'r1'}")))
        val loading = mutableStateOf(false)
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        val r = runCatching { runBlocking { runReportAction(ctx, api, "u2", rows.value[0], CoroutineScope(Job()), loading, rows) } }
        assertTrue(r.isFailure)
        assertNull(ShadowToast.getLatestToast())
        assertFalse(loading.value)
    }

    @Test fun decryptAllFillsEverySealedMessageOnce() {
        val members = mutableStateOf(listOf(o("{fullName:'Ann',role:'ADMIN'}"), o("{fullName:'Bob'}")))
        val msgs = mutableStateOf(listOf(o("{id:'m1',content:' {\"iv\":\"x\"}'}"), o("{id:'m2',content:'hi'}")))
        val plain = mutableStateMapOf<String, String>()
        val decrypting = mutableStateOf(false)
        rule.setContent {
            val ctx = LocalContext.current
            LazyColumn { item { with(AdminMessageViewerItem(members, true, main, api, ctx, decrypting, msgs, plain)) { Content() } } }
        }
        rule.onNodeWithText("Ann · ADMIN").assertExists()
        rule.onNodeWithText("Bob · MEMBER").assertExists()
        rule.onNodeWithText("Decrypt all").performClick()
        settle { !decrypting.value }
        // The failed decrypt's text stands in for the plaintext; the plain message is left alone.
        assertEquals(setOf("m1"), plain.keys)
        assertEquals("Decrypted", ShadowToast.getTextOfLatestToast())
    }

    @Test fun storyRowShowsPostAndOpensOnlyAKnownUser() {
        val rows = mutableStateOf(listOf(o("{id:'s1',type:'TEXT',content:'hello',views:3,user:{id:'u1',fullName:'Ann'}}"), o("{id:'s2',type:'IMAGE'}")))
        val opened = mutableListOf<String>()
        rule.setContent {
            val scope = rememberCoroutineScope()
            val ctx = LocalContext.current
            LazyColumn { items(2) { AdminStoryRow(rows.value, it, { id, n -> opened += "$id/$n" }, scope, api, ctx, rows) } }
        }
        rule.onNodeWithText("IMAGE · media · 0 views").assertExists()
        rule.onNodeWithText("Ann").performClick()
        rule.onNodeWithText("User").performClick()
        assertEquals(listOf("u1/Ann"), opened)
    }

    @Test fun refusedBroadcastKeepsTheDraft() {
        val confirm = mutableStateOf(true)
        val sending = mutableStateOf(false)
        val title = mutableStateOf("News")
        val body = mutableStateOf("Hello")
        val history = mutableStateOf(emptyList<JSONObject>())
        rule.setContent {
            AdminBroadcastSendButton(main, api, LocalContext.current, confirm, sending, mutableStateOf(true), title, body, history)
        }
        rule.onNodeWithText("Send").performClick()
        assertFalse(confirm.value)
        settle { !sending.value }
        assertEquals("Hello", body.value)
        assertTrue(ShadowToast.getTextOfLatestToast() !in listOf(null, "Broadcast sent"))
    }
}
