/*
 * Drives MainActivity under Robolectric with native graphics. With the start.user property set, it
 * first signs in through the form. It then draws the window's decor view into a bitmap and writes
 * it as a PNG. It collects the screen's text by walking every semantics root level by level,
 * prints it, and checks for "Sign in" on the welcome page or "Chats" in the signed-in shell.
 */
package com.norneren.chat

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.isRoot
import com.norneren.chat.Fixtures.waitFor
import com.norneren.chat.stubs.ChatServer
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The program's start (README): MainActivity under Robolectric against stubs/. Saves a screenshot
 * to target/start-screen.png and prints the screen's text; with -Dstart.user and -Dstart.password
 * it signs in first and shows the shell.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>().effectsOnMainThread()

    @Test fun firstScreen() {
        // The chat server is started at the beginning of the test, before the sign-in form or any
        // screen content can reach it.
        ChatServer.ensureStarted()
        val user = System.getProperty("start.user")
        if (user != null) {
            rule.onNodeWithText("Sign in").performClick()
            rule.onNodeWithText("ID or username").performTextInput(user)
            // A missing start.password property becomes an empty string rather than null.
            rule.onNodeWithText("Password").performTextInput(System.getProperty("start.password").orEmpty())
            // The first "Sign in" opened the form; this label with two leading spaces is a
            // different node, the form's submit button.
            rule.onNodeWithText("  Sign in").performClick()
            rule.waitFor("Chats")
        }
        // Waiting for idle lets pending composition and layout finish, so the decor view has its
        // final size and content before it is drawn.
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(shot))
        File("target/start-screen.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Each level is the flattened children of the previous level. ifEmpty turns an empty level
        // into null, which ends generateSequence, so the flattened result covers every node of
        // every root.
        val texts = rule.onAllNodes(isRoot()).fetchSemanticsNodes(atLeastOneRootRequired = true).flatMap { root ->
            generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
        }.flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
        println(texts.joinToString("\n", "== Screen text ==\n"))
        // Without start.user the welcome page is expected; with it, the chats shell reached after
        // signing in.
        assertTrue(texts.contains(if (user == null) "Sign in" else "Chats"))
    }
}
