/*
 * Checks E2ee and OfflineMessageQueue against the ChatServer stub. One test has a text sealed for
 * a direct conversation's member keys and opened by the other member; another restores a
 * password-protected key backup after every preference file is wiped; the last enqueues a message,
 * reads it back through a second queue instance and sends it with flush. All users in a test share
 * one application context, which is why keys are switched between users.
 */
package com.norneren.chat.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.norneren.chat.Fixtures.api
import com.norneren.chat.Fixtures.newUser
import com.norneren.chat.stubs.ChatServer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** End-to-end encryption and the outbox against the chat server replacement. */
@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    companion object {
        @BeforeClass @JvmStatic fun startServer() = ChatServer.ensureStarted()
    }

    /**
     * Read on every use, so each test sees the current Robolectric application context.
     */
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    @Test fun textSealedByOneIsOpenedByTheOther() {
        val (annToken, ann) = newUser("Ann-e2e")
        val (bobToken, bob) = newUser("Bob-e2e")
        // Both users must have keys before Ann fetches the conversation's member keys below.
        E2ee.ensure(ctx, api(bobToken), bob.id)
        E2ee.ensure(ctx, api(annToken), ann.id)
        val conv = api(annToken).createDirect(bob.id)
        // encryptText takes the first part of the member-key pair; the !! fails the test if it
        // returns null.
        val sealed = E2ee.encryptText(ctx, "meet at six", api(annToken).conversationMemberKeys(conv).first)!!
        // The sealed text must not equal the plain text.
        assertNotEquals("meet at six", sealed)
        api(annToken).sendText(conv, sealed, ann.id)
        // Ann's ensure ran last in the shared context, so Bob's key is made active before his copy
        // is opened.
        E2ee.activateUser(ctx, bob.id)
        assertEquals("meet at six", E2ee.open(ctx, api(bobToken).messages(conv, bob.id).last(), bob.id).content)
    }

    @Test fun keyBackupRestoresTheKeyOnAFreshInstall() {
        val (token, cy) = newUser("Cy-e2e")
        E2ee.recoverOrCreate(ctx, api(token), "pw-Cy-e2e", cy.id)
        val key = E2ee.publicKey(ctx)
        // Clearing every preferences file imitates a fresh install; commit writes at once, so the
        // null check below sees the wipe.
        File(ctx.applicationInfo.dataDir, "shared_prefs").list().orEmpty()
            .forEach { ctx.getSharedPreferences(it.removeSuffix(".xml"), Context.MODE_PRIVATE).edit().clear().commit() }
        assertNull(E2ee.publicKey(ctx))
        // With the same password the second call must restore the backed-up key rather than make a
        // new one.
        E2ee.recoverOrCreate(ctx, api(token), "pw-Cy-e2e", cy.id)
        assertEquals(key, E2ee.publicKey(ctx))
    }

    @Test fun outboxSurvivesARestartAndSendsWhenFlushed() {
        val (token, dee) = newUser("Dee-out")
        val (_, eli) = newUser("Eli-out")
        val conv = api(token).createDirect(eli.id)
        // Enqueued on one instance and read by a new one, so the message must have been stored
        // outside the instance.
        OfflineMessageQueue(ctx).enqueue(QueuedMessage(conversationId = conv, myId = dee.id, content = "sent later"))
        val restarted = OfflineMessageQueue(ctx)
        assertEquals(listOf("sent later"), restarted.pending().map { it.content })
        // flush returns what it sent, and pending() is empty afterwards.
        assertEquals("sent later", restarted.flush(api(token)).single().content)
        assertEquals(emptyList<QueuedMessage>(), restarted.pending())
        // The flushed text is the conversation's newest message on the server.
        assertEquals("sent later", api(token).messages(conv, dee.id).last().content)
    }
}
