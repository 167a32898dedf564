package com.norneren.chat

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.norneren.chat.data.Api
import com.norneren.chat.data.User
import com.norneren.chat.stubs.Seed

/** Users made through the app's own Api against the chat server replacement, and signing in through the UI. */
object Fixtures {
    fun api(token: String? = null) = Api { token }

    fun adminToken() = api().login(Seed.ADMIN_USERNAME, Seed.ADMIN_PASSWORD).first

    /** A new user (password "pw-<name>") registered with a code the admin generates: token to user. */
    fun newUser(name: String): Pair<String, User> = api().register(api(adminToken()).generateReferral(), name, "pw-$name", "")

    @OptIn(ExperimentalTestApi::class)
    fun AndroidComposeTestRule<*, *>.waitFor(text: String, substring: Boolean = false) =
        waitUntilAtLeastOneExists(hasText(text, substring = substring), 30_000)

    /** Signs in from the welcome page and waits for the shell. */
    fun AndroidComposeTestRule<*, *>.signIn(user: User) {
        waitFor("Sign in")
        onNodeWithText("Sign in").performClick()
        waitFor("ID or username")
        onNodeWithText("ID or username").performTextInput(user.publicId)
        onNodeWithText("Password").performTextInput("pw-${user.fullName}")
        onNodeWithText("  Sign in").performClick()
        waitFor("Chats")
    }
}
