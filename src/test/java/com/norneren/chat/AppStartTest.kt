/*
 * Robolectric tests that drive MainActivity from its welcome page against the stubs package's
 * ChatServer. The CameraFrames shadow lets a scan read a generated QR bitmap instead of a camera.
 * Each test signs in, registers, links a device or scans a code through the screens, and waits up
 * to 30 s for the expected text. The server is started once per class, and each test ends by
 * expiring the session.
 */
package com.norneren.chat

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.norneren.chat.data.Api
import com.norneren.chat.stubs.ChatServer
import com.norneren.chat.stubs.Seed
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import android.Manifest
import com.norneren.chat.auth.CameraFrames
import com.norneren.chat.ui.qrBitmap
import org.robolectric.shadows.ShadowToast

/** The app from its start (MainActivity) against the chat server replacement. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CameraFrames::class])
class AppStartTest {
    /**
     * ensureStarted runs once before any test in the class.
     */
    companion object {
        @BeforeClass @JvmStatic fun startServer() = ChatServer.ensureStarted()
    }

    /**
     * Effects resume on the main looper, as on a device.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>().effectsOnMainThread()

    /** Drops the signed-in socket, so it does not keep polling the hub after the test. */
    @After fun disconnect() = (rule.activity.application as NorneRenChatApplication).session.expireLocal()

    /**
     * Passes once any node shows the text, and fails after 30 s.
     */
    private fun waitFor(text: String) = rule.waitUntilAtLeastOneExists(hasText(text), 30_000)

    private fun type(label: String, text: String) = rule.onNodeWithText(label).performTextInput(text)

    private fun signIn(id: String, password: String) {
        rule.onNodeWithText("Sign in").performClick()
        type("ID or username", id)
        type("Password", password)
        // The two leading spaces tell the form's submit button apart from the "Sign in" button
        // clicked first.
        rule.onNodeWithText("  Sign in").performClick()
    }

    @Test fun signInWithIdAndPasswordShowsChats() {
        signIn(Seed.ADMIN_USERNAME, Seed.ADMIN_PASSWORD)
        waitFor("Chats")
        rule.onNodeWithText("Profile").assertExists()
    }

    @Test fun wrongPasswordShowsServerError() {
        signIn(Seed.ADMIN_USERNAME, "wrong")
        waitFor("Invalid login or password")
    }

    @Test fun inviteCodeRejectedThenAcceptedThenRegister() {
        rule.onNodeWithText("I have an invite code").performClick()
        type("Invite code", "NO-SUCH-CODE")
        rule.onNodeWithText("Verify & Continue  →").performClick()
        waitFor("Invalid referral code")
        // An unauthenticated Api logs in as the admin, and its token, the pair's first value,
        // feeds a second Api that generates a real referral code.
        val code = Api { Api { null }.login(Seed.ADMIN_USERNAME, Seed.ADMIN_PASSWORD).first }.generateReferral()
        // The rejected code is found by its current text and replaced in the same field.
        rule.onNodeWithText("NO-SUCH-CODE").performTextReplacement(code)
        rule.onNodeWithText("Verify & Continue  →").performClick()
        waitFor("Invite code: $code")
        type("Your name", "Dee")
        type("Password", "secret-dee")
        rule.onNodeWithText("Create account & Connect  🎉").performClick()
        waitFor("Chats")
    }

    private fun scan(page: String, text: String) {
        // Camera permission is granted before the scanner page opens, so no permission prompt
        // blocks the scan.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        rule.onNodeWithText(page).performClick()
        rule.waitForIdle()
        // Feeds the camera a 400-pixel QR bitmap that encodes the text.
        CameraFrames.show(qrBitmap(text, 400))
    }

    /** C5: a refused link code brings its message to the welcome page. */
    @Test fun aRefusedDeviceLinkCodeShowsWhy() {
        // A link URL whose code the server does not know.
        scan("Link this device with a QR code", "https://chat.example/link/NO-SUCH-CODE")
        waitFor("Link code expired or invalid")
    }

    @Test fun signInByScanningADeviceLinkCode() {
        val link = Api { Api { null }.login(Seed.ADMIN_USERNAME, Seed.ADMIN_PASSWORD).first }.createLinkCode()
        // The scanned URL is the url field of the link code the admin just created.
        scan("Link this device with a QR code", link.getString("url"))
        waitFor("Chats")
    }

    @Test fun scanningAnInviteQrFillsTheCode() {
        rule.onNodeWithText("I have an invite code").performClick()
        scan("Scan an invite QR", "WELCOME1")
        waitFor("WELCOME1")
    }

    @Test fun scannedIdCardOpensTheChatAndAnUnknownIdIsRefused() {
        val (_, kim) = Fixtures.newUser("Kim-scan")
        signIn(Seed.ADMIN_USERNAME, Seed.ADMIN_PASSWORD)
        waitFor("Chats")
        rule.onNodeWithContentDescription("Add").performClick()
        // A TRINGCHAT: code names a user id; this one matches no user.
        scan("Scan QR", "TRINGCHAT:nobody-here")
        // The main looper is idled on each poll so the toast posted there becomes the latest.
        rule.waitUntil(30_000) { shadowOf(android.os.Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() == "No user found for nobody-here" }
        // The Add menu is opened again for the second scan.
        rule.onNodeWithContentDescription("Add").performClick()
        scan("Scan QR", "TRINGCHAT:${kim.publicId}")
        // The message composer's placeholder shows that the chat with Kim opened.
        waitFor("Type a message...")
    }
}
