/*
 * Starts the OTP step. It first checks on the IO dispatcher whether the mobile is registered, then
 * requests a "login" or "register" OTP for that number. Every exit clears the loading flag. A
 * failed check or send writes an error and stops. A sent code moves the step, starts a 30-second
 * timer and shows the server message or a default.
 */
package com.norneren.chat.ui

import androidx.compose.runtime.MutableState
import com.norneren.chat.data.ChatSyncBridge
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun startOtpFlow(
    mobile: MutableState<String>,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    isRegistered: MutableState<Boolean>,
    step: MutableState<Int>,
    timerSeconds: MutableState<Int>,
    info: MutableState<String>
) {
    val check = withContext(Dispatchers.IO) {
        // Any exception from checkMobile becomes null, so a thrown failure looks the same as no
        // answer.
        runCatching { ChatSyncBridge.checkMobile(readMobile(mobile)) }.getOrNull()
    }

    if (check == null) {
        setLoading(loading, false)
        setError(error, "Failed to connect to server. Check internet.")
        return
    }

    // Stored before the OTP is sent, so the flag stays set even if the send then fails.
    setRegistered(isRegistered, check.isRegistered)

    if (!check.isRegistered) {
        // A failed send stops the flow with its error; the step advances only once a code went out.
        val response = withContext(Dispatchers.IO) {
            runCatching { ChatSyncBridge.sendOtp(readMobile(mobile), "register") }.getOrNull()
        }
        setLoading(loading, false)
        if (response == null || !response.success) { setError(error, response?.message ?: "Failed to connect to server. Check internet."); return }
        // Unregistered numbers go to step 3 for registration, while registered ones go to step 1
        // in the login branch.
        setStep(step, 3)
        setTimerSeconds(timerSeconds, 30)
        setInfo(info, response?.message ?: "OTP sent to +91 ${readMobile(mobile)} for registration")
    } else {
        val response = withContext(Dispatchers.IO) {
            runCatching { ChatSyncBridge.sendOtp(readMobile(mobile), "login") }.getOrNull()
        }
        setLoading(loading, false)
        if (response == null || !response.success) { setError(error, response?.message ?: "Failed to connect to server. Check internet."); return }
        setStep(step, 1)
        setTimerSeconds(timerSeconds, 30)
        setInfo(info, response?.message ?: "OTP sent to +91 ${readMobile(mobile)}")
    }
}
