/*
 * Draws the signed-out flow as a small page machine inside one composable. A remembered `page`
 * value picks which form to draw. The `loading`, `error`, `code` and `referralInfo` states are
 * shared by every page, and `go` resets the first two on each move. The mobile flow and the two
 * scan pages return early with a different composable, so none of the page UI or its back handling
 * runs for them. Each submit sets `loading`, then launches a coroutine in the remembered scope
 * that calls one of the suspend callbacks.
 */
package com.norneren.chat.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norneren.chat.data.User
import com.norneren.chat.ui.theme.Emerald
import com.norneren.chat.ui.theme.OnSurface
import com.norneren.chat.ui.theme.PageBg
import com.norneren.chat.ui.theme.TextMuted
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * These helpers only read or write the value of the state they are given and add no checks of
 * their own.
 */
internal fun loginIdValue(id: MutableState<String>): String = id.value
internal fun loginPasswordValue(pw: MutableState<String>): String = pw.value
internal fun loginLoading(loading: MutableState<Boolean>): Boolean = loading.value
internal fun setLoginLoading(loading: MutableState<Boolean>, value: Boolean) { loading.value = value }
internal fun setLoginError(error: MutableState<String>, value: String) { error.value = value }

/** Starts a login submit: shows the spinner, clears the last error and runs [LoginSubmitJob]. */
internal fun launchLoginSubmit(
    scope: CoroutineScope, id: MutableState<String>, pw: MutableState<String>, loading: MutableState<Boolean>,
    onSubmit: suspend (String, String) -> String?, error: MutableState<String>, source: String,
): Job {
    // These are set before the launch, so the spinner flag and the cleared error are already in
    // place when the coroutine starts. Any button whose enabled check reads this loading state is
    // off from then on.
    setLoginLoading(loading, true)
    setLoginError(error, "")
    // The Job is returned so the caller can cancel or join the submit.
    return scope.launch { LoginSubmitJob(onSubmit, id, pw, loading, error).run() }
}

/**
 * Signed-out screen: welcome, sign in with ID + password, invite code then registration, and
 * sign-in by scanning a device-link code. Each callback returns an error text, or null on success.
 */
@Composable
internal fun AuthScreen(
    onLogin: suspend (String, String) -> String?,
    onValidateReferral: suspend (String) -> Pair<Boolean, String?>,
    onRegister: suspend (code: String, name: String, password: String, about: String) -> String?,
    onLinkCode: suspend (String) -> String?,
    onMobile: (User, String) -> Unit,
    onCancel: (() -> Unit)? = null,
) {
    var page by remember { mutableStateOf(AuthPage.Welcome) }
    var mobile by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val referralInfo = remember { mutableStateOf<String?>(null) }
    // Every page shares `loading` and `error`, so both are reset on each move. Without this, a
    // page left mid-request would keep the next page's buttons disabled and show the old error.
    fun go(p: AuthPage) { error.value = ""; loading.value = false; page = p }
    // The mobile flow replaces the whole screen, including the back handler below. Its `onBack`
    // comes back here only by clearing the flag.
    if (mobile) return LegacyAuthFlow(onAuthenticated = onMobile, onBack = { mobile = false })
    // Both scan pages are drawn on their own and get `go` as a function reference, so the scan
    // branch of the `when` below never draws anything.
    if (page == AuthPage.ScanLink || page == AuthPage.ScanReferral) return AuthScanPage(page, code, error, onLinkCode, ::go)
    // On Welcome, back is caught only when `onCancel` exists; otherwise the system handles it.
    // Register goes back to the invite page, and Login and Referral go back to Welcome.
    BackHandler(enabled = page != AuthPage.Welcome || onCancel != null) {
        when (page) {
            AuthPage.Welcome -> onCancel?.invoke()
            AuthPage.Register, AuthPage.ScanReferral -> go(AuthPage.Referral)
            else -> go(AuthPage.Welcome)
        }
    }
    Column(
        Modifier.fillMaxSize().background(PageBg).verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(32.dp))
        Text("NorneRen Chat", fontSize = 28.sp, fontWeight = FontWeight.Bold, color = Emerald)
        when (page) {
            AuthPage.Welcome -> {
                Text("Private, encrypted chats with the people you invite.", color = TextMuted)
                Spacer(Modifier.height(16.dp))
                Button({ go(AuthPage.Login) }, Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = Emerald)) { Text("Sign in") }
                OutlinedButton({ go(AuthPage.Referral) }, Modifier.fillMaxWidth()) { Text("I have an invite code") }
                OutlinedButton({ mobile = true }, Modifier.fillMaxWidth()) { Text("Continue with mobile number") }
                TextButton({ go(AuthPage.ScanLink) }) { Text("Link this device with a QR code", color = Emerald) }
                AuthError(error.value)
                if (onCancel != null) TextButton(onCancel) { Text("Cancel", color = TextMuted) }
            }
            AuthPage.Login -> {
                val id = remember { mutableStateOf("") }
                val pw = remember { mutableStateOf("") }
                // `id` and `pw` are remembered inside this branch, so typed text is dropped once
                // the Login page leaves composition. The action is rebuilt only if `scope`
                // changes.
                val submit = remember(scope) { LoginSubmitAction(scope, id, pw, loading, onLogin, error) }
                AuthField(id, "ID or username")
                // The keyboard's Done action skips the button's enabled check, so the loading
                // guard is repeated here. Blank fields are not checked on this path.
                AuthField(pw, "Password", password = true, onDone = { if (!loading.value) submit("done") })
                // The ID must contain a non-space character, but the password only has to be
                // non-empty, so a password made only of spaces is accepted.
                Button(
                    { submit("button") }, Modifier.fillMaxWidth(), enabled = !loading.value && id.value.isNotBlank() && pw.value.isNotEmpty(),
                    colors = ButtonDefaults.buttonColors(containerColor = Emerald),
                ) { LoginButtonLabel(loading) }
                AuthError(error.value)
                TextButton({ go(AuthPage.Referral) }) { Text("New here? Use an invite code", color = Emerald) }
            }
            AuthPage.Referral -> {
                Text("Enter the invite code or ID someone shared with you.", color = TextMuted)
                AuthField(code, "Invite code")
                Button(
                    {
                        loading.value = true; error.value = ""
                        // On success the callback stores the code it is handed (which may differ
                        // from what was typed) and the info message, then `go(Register)` clears
                        // `loading` and `error`.
                        scope.launch { handleReferralSubmit(code, loading, error, onValidateReferral) { c, msg -> code.value = c; referralInfo.value = msg; go(AuthPage.Register) } }
                    },
                    Modifier.fillMaxWidth(), enabled = !loading.value && code.value.isNotBlank(),
                    colors = ButtonDefaults.buttonColors(containerColor = Emerald),
                ) { ReferralButtonContent(loading) }
                AuthError(error.value)
                TextButton({ go(AuthPage.ScanReferral) }) { Text("Scan an invite QR", color = Emerald) }
            }
            AuthPage.Register -> {
                val name = remember { mutableStateOf("") }
                val pw = remember { mutableStateOf("") }
                val about = remember { mutableStateOf("") }
                // The Register page keeps its own error state, separate from the shared `error`,
                // so `go` does not clear it. It is dropped anyway when this branch leaves
                // composition.
                val regError = remember { mutableStateOf<String?>(null) }
                // The info line appears only when the referral message is both non-null and not
                // blank.
                referralInfo.value?.takeIf { it.isNotBlank() }?.let { Text(it, color = Emerald) }
                Text("Invite code: ${code.value}", color = TextMuted)
                AuthField(name, "Your name")
                AuthField(pw, "Password", password = true)
                AuthField(about, "About (optional)")
                Button(
                    {
                        loading.value = true; regError.value = null
                        // `code.value` is read when the lambda runs, so the invite code accepted
                        // on the Referral page is the one sent with the name, password and about
                        // text.
                        scope.launch { registerSubmitLaunch({ n, p, a -> onRegister(code.value, n, p, a) }, name, pw, about, loading, regError) }
                    },
                    Modifier.fillMaxWidth(), enabled = !loading.value && name.value.isNotBlank() && pw.value.isNotEmpty(),
                    colors = ButtonDefaults.buttonColors(containerColor = Emerald),
                ) { registerButtonContent(loading) }
                // `orEmpty` turns a null error into "", which `AuthError` hides.
                AuthError(regError.value.orEmpty())
            }
            // These pages returned earlier, so this branch draws nothing.
            AuthPage.ScanLink, AuthPage.ScanReferral -> Unit
        }
    }
}

/** Scans a device-link QR (its code is the last path part) or an invite QR (back to the invite page with the code). */
@Composable
private fun AuthScanPage(page: AuthPage, code: MutableState<String>, error: MutableState<String>, onLinkCode: suspend (String) -> String?, go: (AuthPage) -> Unit) {
    val scope = rememberCoroutineScope()
    // Back from a link scan returns to Welcome, and back from an invite scan returns to the invite
    // page.
    val back = if (page == AuthPage.ScanLink) AuthPage.Welcome else AuthPage.Referral
    BackHandler { go(back) }
    // For an invite scan, the trimmed text becomes the code and the user still submits it on the
    // Referral page. For a link scan, only the text after the last '/' is sent: "a/b/XYZ" gives
    // "XYZ", and text without a '/' is sent whole. On an error, `go` runs first because it clears
    // `error`; the message is set afterwards so it survives. On success nothing navigates from
    // here.
    QrScannerScreen(if (page == AuthPage.ScanLink) "Scan the link code shown on your signed-in device" else "Scan an invite QR", onResult = { text ->
        if (page == AuthPage.ScanReferral) { code.value = text.trim(); go(AuthPage.Referral) }
        else scope.launch { onLinkCode(text.trim().substringAfterLast('/'))?.let { go(AuthPage.Welcome); error.value = it } }
    }, onClose = { go(back) })
}

@Composable
private fun AuthField(state: MutableState<String>, label: String, password: Boolean = false, onDone: (() -> Unit)? = null) {
    // The keyboard offers Done only when an `onDone` handler is given, and Next otherwise.
    // Password fields hide the text and ask for a password keyboard.
    OutlinedTextField(
        value = state.value, onValueChange = { state.value = it }, label = { Text(label) }, singleLine = true,
        modifier = Modifier.fillMaxWidth(),
        visualTransformation = if (password) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (password) KeyboardType.Password else KeyboardType.Text, imeAction = if (onDone != null) ImeAction.Done else ImeAction.Next),
        keyboardActions = KeyboardActions(onDone = { onDone?.invoke() }),
    )
}

@Composable
private fun AuthError(text: String) {
    // Blank text draws nothing, so an empty string means "no error".
    if (text.isNotBlank()) Text(text, color = androidx.compose.ui.graphics.Color(0xFFE53935), fontSize = 14.sp)
}
