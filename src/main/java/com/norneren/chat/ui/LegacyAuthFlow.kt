/*
 * Runs a step-by-step mobile sign-in screen whose whole state lives in remembered Compose states,
 * which suspend helpers are handed and write. The step state picks which fields and button are
 * shown, and also keys the effect that runs an SMS retriever on the OTP steps. Every submit path
 * first passes through alreadyLoading, so only one request runs at a time. A countdown effect
 * gates the resend link.
 */
package com.norneren.chat.ui

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.norneren.chat.data.AuthResponse
import com.norneren.chat.data.ChatSyncBridge
import com.norneren.chat.data.User
import com.norneren.chat.ui.components.FormField
import com.norneren.chat.ui.theme.emerald
import com.norneren.chat.ui.theme.onSurface
import com.norneren.chat.ui.theme.pageBg
import com.norneren.chat.ui.theme.textMuted
import com.norneren.chat.util.SmsOtpRetriever
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * These one-line readers and setters only read or write the state they are given; each pair, such
 * as setLoading and setMobileLoading, behaves the same.
 */
internal fun readMobile(mobile: MutableState<String>): String = mobile.value
internal fun mobileValue(mobile: MutableState<String>): String = mobile.value
internal fun readName(name: MutableState<String>): String = name.value
internal fun setLoading(loading: MutableState<Boolean>, value: Boolean) { loading.value = value }
internal fun setMobileLoading(loading: MutableState<Boolean>, value: Boolean) { loading.value = value }
internal fun setError(error: MutableState<String>, value: String) { error.value = value }
internal fun setMobileError(error: MutableState<String>, value: String) { error.value = value }
internal fun setInfo(info: MutableState<String>, value: String) { info.value = value }
internal fun setMobileInfo(info: MutableState<String>, value: String) { info.value = value }
internal fun setStep(step: MutableState<Int>, value: Int) { step.value = value }
internal fun setTimerSeconds(timerSeconds: MutableState<Int>, value: Int) { timerSeconds.value = value }
internal fun setRegistered(isRegistered: MutableState<Boolean>, value: Boolean) { isRegistered.value = value }

/** Registers the number with the entered name, MPIN and OTP; null when the call fails. */
internal fun registerUser(
    mobile: MutableState<String>,
    name: MutableState<String>,
    mpin: MutableState<String>,
    otp: MutableState<String>,
): AuthResponse? = runCatching {
    // Only the name is trimmed; mobile holds just the 10 typed digits because the "+91 " prefix is
    // display only. runCatching turns any thrown exception into null.
    ChatSyncBridge.registerUser(readMobile(mobile), readName(name).trim(), mpin.value, otp.value)
}.getOrNull()

/**
 * Sign-in by mobile number: step 0 the number, step 1 the OTP of a registered number, step 3 name,
 * MPIN and OTP of a new one (30 s before the OTP can be resent; an SMS with the code fills it in).
 * The signed-in user and the token go to [onAuthenticated]; the caller saves the session.
 */
@Composable
fun LegacyAuthFlow(onAuthenticated: (User, String) -> Unit, onBack: (() -> Unit)? = null) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val mobile = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val mpin = remember { mutableStateOf("") }
    val otp = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val info = remember { mutableStateOf("") }
    val isRegistered = remember { mutableStateOf(false) }
    // A MutableIntState is also a MutableState<Int>, so setStep and setTimerSeconds can take these
    // directly.
    val step: MutableState<Int> = remember { mutableIntStateOf(0) }
    val timerSeconds: MutableState<Int> = remember { mutableIntStateOf(0) }
    // Holds the retriever of the current step so the consent launcher's result can reach it; it is
    // null while step is 0.
    val smsRetriever = remember { mutableStateOf<SmsOtpRetriever?>(null) }
    // onLogin and onRegistered both bind the token into onAuthenticated and pass the user straight
    // through.
    val onLogin: (User, String) -> Unit = { user, token -> handOverLoggedInUser({ onAuthenticated(it, token) }, user) }
    val onRegistered: (User, String) -> Unit = { user, token -> handOverRegisteredUser({ onAuthenticated(it, token) }, user) }

    // Returns the previous loading value and claims the flag when it was free. For example, with
    // loading false the first tap gets false and sets loading true, clearing error, and a second
    // tap then gets true and launches nothing.
    fun alreadyLoading(): Boolean = loading.value.also { if (!it) { setLoading(loading, true); setError(error, "") } }
    fun verifyDigits(digits: String) {
        // Called when the fourth OTP digit is typed at step 1.
        if (!alreadyLoading()) scope.launch { handleMobileAuthResponse(digits, mobile, loading, error, onLogin) }
    }

    // The SMS consent sheet returns the message; the retriever reads the code out of it.
    val consent = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        if (r.resultCode == Activity.RESULT_OK) smsRetriever.value?.ingestConsentSms(r.data?.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE))
    }
    // Keyed on Unit, so the result is built once and disposed only when LegacyAuthFlow leaves
    // composition.
    DisposableEffect(Unit) { NullableRetrieverDisposeEffect(smsRetriever) }
    // Every change of step disposes the previous retriever and runs this again. Going from 0 to 1
    // starts one, and "Change number" back to 0 stops it without starting another.
    DisposableEffect(step.value) {
        if (step.value == 0) return@DisposableEffect onDispose {}
        // runCatching keeps a failure to open the consent sheet from escaping the retriever
        // callback. step.value is read when the code arrives, not when the retriever was built.
        val retriever = SmsOtpRetriever(ctx, onConsentIntent = { runCatching { consent.launch(it) } }, onOtp = { code ->
            otp.value = code
            // A login code is verified at once; a registration still needs the name and MPIN.
            if (step.value == 1 && !alreadyLoading()) scope.launch { MobileRetrieverJob(onLogin, code, mobile, loading, error).run() }
        })
        // Publish before start() so a consent result arriving early finds this retriever.
        smsRetriever.value = retriever
        retriever.start()
        // Its dispose runs on the next step change or when the screen leaves composition.
        RetrieverDisposeEffect(retriever, smsRetriever)
    }
    // Each decrement changes the key and restarts the effect, so a value set by startOtpFlow or
    // MobileResendJob counts down once a second. For example, 3 goes to 2, 1 and 0, where it
    // stops.
    LaunchedEffect(timerSeconds.value) {
        if (timerSeconds.value > 0) { delay(1000); setTimerSeconds(timerSeconds, timerSeconds.value - 1) }
    }

    Column(
        Modifier.fillMaxSize().background(pageBg).verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        if (onBack != null) IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = onSurface) }
        Text(
            when (step.value) { 0 -> "Sign in with your mobile number"; 1 -> "Enter the OTP"; else -> "Create your account" },
            color = onSurface, fontSize = 22.sp, fontWeight = FontWeight.Bold,
        )
        if (step.value == 0) {
            // Keeps only digits and the first ten. Pasting "+91 98765 43210" yields "9198765432",
            // because the country code's digits are kept too.
            OutlinedTextField(
                value = mobile.value, onValueChange = { mobile.value = it.filter(Char::isDigit).take(10) },
                label = { Text("Mobile number") }, prefix = { Text("+91 ") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
            )
            // Enabled only at exactly 10 digits; AuthButton also disables it while loading.
            AuthButton("Continue", loading.value, enabled = mobile.value.length == 10) {
                // startOtpFlow receives step, isRegistered and timerSeconds, so it decides whether
                // the screen moves to step 1 or 3.
                if (!alreadyLoading()) { setInfo(info, ""); scope.launch { startOtpFlow(mobile, loading, error, isRegistered, step, timerSeconds, info) } }
            }
        } else {
            if (info.value.isNotBlank()) Text(info.value, color = textMuted, fontSize = 14.sp)
            // Steps other than 1 show the registration fields; the title treats them the same way.
            if (step.value == 3) {
                FormField(name.value, { name.value = it }, "Your name")
                OtpField(mpin.value, "4-digit MPIN", secret = true) { mpin.value = it }
            }
            // Typing, the Verify button and an SMS code can all submit at step 1, and
            // alreadyLoading lets only the first through.
            OtpField(otp.value, "OTP") {
                otp.value = it
                if (step.value == 1 && it.length == 4) verifyDigits(it)
            }
            if (step.value == 1) {
                AuthButton("Verify", loading.value, enabled = otp.value.length == 4) {
                    if (!alreadyLoading()) scope.launch { handleOtpLoginResponse(mobile, otp, loading, error, onLogin) }
                }
            } else {
                // Needs a non-blank name, a 4-digit MPIN and a 4-digit OTP; completeAuth reports
                // through onRegistered.
                AuthButton("Create account", loading.value, enabled = name.value.isNotBlank() && mpin.value.length == 4 && otp.value.length == 4) {
                    if (!alreadyLoading()) scope.launch { completeAuth(onRegistered, mobile, name, mpin, otp, loading, error) }
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // Keeps mobile, name and MPIN for a retry, but clears the OTP, the error and the
                // countdown so Continue starts fresh.
                TextButton(onClick = { setStep(step, 0); otp.value = ""; setError(error, ""); setTimerSeconds(timerSeconds, 0) }) {
                    Text("Change number", color = emerald)
                }
                if (timerSeconds.value > 0) {
                    // For example, 5 renders as "Resend OTP in 0:05".
                    Text("Resend OTP in 0:%02d".format(timerSeconds.value), color = textMuted, fontSize = 13.sp)
                } else {
                    // Not guarded by alreadyLoading, so it can run while a verify request is in
                    // flight.
                    TextButton(onClick = { scope.launch { MobileResendJob(mobile, timerSeconds, info).run() } }) { Text("Resend OTP", color = emerald) }
                }
            }
        }
        // Shown on every step, under the rest of the form.
        if (error.value.isNotBlank()) Text(error.value, color = Color(0xFFDC2626), fontSize = 13.sp)
    }
}

@Composable
private fun OtpField(value: String, label: String, secret: Boolean = false, onChange: (String) -> Unit) {
    // Keeps only digits and at most four; secret masks the MPIN but not the OTP.
    OutlinedTextField(
        value = value, onValueChange = { onChange(it.filter(Char::isDigit).take(4)) }, label = { Text(label) }, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
    )
}

@Composable
private fun AuthButton(label: String, loading: Boolean, enabled: Boolean, onClick: () -> Unit) {
    Button(
        onClick = onClick, enabled = enabled && !loading, modifier = Modifier.fillMaxWidth().height(52.dp),
        shape = RoundedCornerShape(14.dp), colors = ButtonDefaults.buttonColors(containerColor = emerald),
    ) {
        // The spinner replaces the label for as long as loading is true.
        if (loading) CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp) else Text(label)
    }
}
