/*
 * Drives the app's Api class end to end against the ChatServer stub, which is started before the
 * class's first test. Each test gets tokens either by logging in the seeded admin or by
 * registering fresh users with referral codes the admin generates, so most tests work only on
 * their own users. Api is built from a token-supplier lambda, so one helper makes a client for any
 * token, and failures are checked through ApiException's message and code. One test flips the
 * server's blocked and reachable switches and resets them in finally blocks, so later tests meet a
 * working server.
 */
package com.norneren.chat.data

import com.norneren.chat.stubs.ChatServer
import com.norneren.chat.stubs.Seed
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's Api against the chat server replacement (stubs/), over https://chat.example. */
@RunWith(RobolectricTestRunner::class)
class ApiServerTest {
    companion object {
        /**
         * Runs once before this class's tests; every test class in these files makes the same
         * call.
         */
        @BeforeClass @JvmStatic fun startServer() = ChatServer.ensureStarted()
    }

    /**
     * The lambda captures the token, so the default null gives the unauthenticated client that
     * login and register are called on.
     */
    private fun api(token: String? = null) = Api { token }

    /**
     * Returns the login pair of token and user; callers take .first as the admin token.
     */
    private fun admin() = api().login(Seed.ADMIN_USERNAME, Seed.ADMIN_PASSWORD)

    /** Signs up a new user with a referral code the admin generates. */
    private fun newUser(name: String): Pair<String, User> {
        // Every new user costs one fresh referral code generated with the admin's token; the
        // password "secret-" plus the name is what the suspension test logs in with.
        val code = api(admin().first).generateReferral()
        return api().register(code, name, "secret-$name", "")
    }

    @Test fun loginThenMe() {
        val (token, user) = admin()
        assertEquals("ADMIN", user.role)
        // me() is nullable, so the safe call turns a missing user into a failed equality rather
        // than an exception.
        assertEquals(user.id, api(token).me()?.id)
    }

    @Test fun registerWithReferralCode() {
        val (token, user) = newUser("Bea")
        assertEquals("Bea", user.fullName)
        assertEquals(user.id, api(token).me()?.id)
    }

    @Test fun registerWithBadCodeShowsServerError() {
        val e = assertThrows(ApiException::class.java) { api().register("NO-SUCH-CODE", "Cy", "secret", "") }
        // The server's own error text arrives as the exception message.
        assertEquals("Invalid referral code", e.message)
    }

    @Test fun messageSentByOneIsListedForTheOther() {
        val (annToken, ann) = newUser("Ann")
        val (benToken, ben) = newUser("Ben")
        val conversationId = api(annToken).createDirect(ben.id)
        api(annToken).sendText(conversationId, "hello Ben", ann.id)
        // single() also asserts that the new conversation holds exactly one message.
        val got = api(benToken).messages(conversationId, ben.id).single()
        assertEquals("hello Ben" to ann.id, got.content to got.senderId)
        // mine is judged against Ben's id passed to messages(), so Ann's message is not his.
        assertFalse(got.mine)
    }

    @Test fun unauthorizedCallsOnUnauthorized() {
        var signedOut = 0
        // The counter replaces the sign-out handler; a 401 must invoke it exactly once.
        val api = api("stale-token").apply { onUnauthorized = { signedOut++ } }
        assertEquals(401, assertThrows(ApiException::class.java) { api.me() }.code)
        assertEquals(1, signedOut)
    }

    /**
     * Asserts that the call throws ApiException carrying the given code, such as 403.
     */
    private fun refused(code: Int, call: () -> Unit) = assertEquals(code, assertThrows(ApiException::class.java) { call() }.code)

    /** Failover rules: a base behind an HTML block page is skipped (none left: "All servers unreachable"), a down one gives its status. */
    @Test fun blockPageAndDownServerFailByTheirRules() {
        val api = api(admin().first)
        // The flag is set inside try so finally clears it even when the assertion fails.
        val blocked = try { ChatServer.blocked = true; assertThrows(ApiException::class.java) { api.me() } } finally { ChatServer.blocked = false }
        // With every base behind a block page the client reports its own message together with
        // 503.
        assertEquals("All servers unreachable" to 503, blocked.message to blocked.code)
        val down = try { ChatServer.reachable = false; assertThrows(ApiException::class.java) { api.me() } } finally { ChatServer.reachable = true }
        // For a down server only the code is checked, since it is the status the server returned.
        assertEquals(503, down.code)
        // After both switches are reset, the same client succeeds again.
        assertEquals("ADMIN", api.me()?.role)
    }

    @Test fun groupAdminAddsPromotesAndLeavesMembersCannotManage() {
        val (giaToken, gia) = newUser("Gia")
        val (halToken, hal) = newUser("Hal")
        val (ivoToken, ivo) = newUser("Ivo")
        // Gia creates the group, so she can add Ivo and promote Hal below.
        val id = api(giaToken).createGroup("Team", listOf(hal.id))
        api(giaToken).addGroupMember(id, ivo.id)
        api(giaToken).setGroupRole(id, hal.id, "ADMIN")
        api(giaToken).leaveGroup(id)
        // After Gia leaves, the list holds Hal as ADMIN and Ivo as MEMBER in this order.
        assertEquals(listOf(hal.id to "ADMIN", ivo.id to "MEMBER"), api(halToken).groupInfo(id).members.map { it.id to it.role })
        // A plain member trying to add someone is refused with 403.
        refused(403) { api(ivoToken).addGroupMember(id, gia.id) }
    }

    @Test fun storySeenByFriendsOnlyThenViewedLikedAndDeleted() {
        val (joToken, _) = newUser("Jo")
        val (kaiToken, kai) = newUser("Kai")
        api(joToken).friendRequest(kai.id)
        // Kai accepts by the request's id, taken from his single pending request.
        api(kaiToken).acceptFriend(api(kaiToken).friendRequests().single().id)
        val id = api(joToken).createStory("hello").getString("id")
        // Lu is not Jo's friend, so Lu's story list is empty.
        assertTrue(api(newUser("Lu").first).stories("").isEmpty())
        api(kaiToken).viewStory(id)
        // likeStory returns whether the story is now liked and the like count: one like from Kai.
        assertEquals(true to 1, api(kaiToken).likeStory(id))
        // The viewer list sits in the second half of the pair; only Kai viewed.
        assertEquals(listOf(kai.id), api(joToken).storyViewers(id).second.map { it.id })
        api(joToken).deleteStory(id)
        // Once Jo deletes the story, Kai's listing is empty.
        assertTrue(api(kaiToken).stories(kai.id).isEmpty())
    }

    @Test fun adminRoutesRefuseUsersAndSuspensionIsAudited() {
        val (token, user) = newUser("Max")
        refused(403) { api(token).adminStats() }
        val admin = api(admin().first)
        // Suspends the user with the reason that the audit entry must carry.
        admin.adminAction("SUSPEND_USER", user.id, "spam")
        // Logging in with the suspended user's id and password is refused with 403.
        refused(403) { api().login(user.id, "secret-Max") }
        // The first part of the audit pair is the list of entries, filtered here to SUSPEND_USER;
        // the first entry is read.
        val entry = admin.adminAudit(action = "SUSPEND_USER").first.first()
        assertEquals(user.id to "spam", entry.getJSONObject("target").getString("id") to entry.getString("reason"))
    }
}
