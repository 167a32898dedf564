package com.norneren.chat.ui

import androidx.compose.runtime.MutableState
import com.norneren.chat.data.AuthResponse
import com.norneren.chat.data.ChatSyncBridge

/**
 * Verifies the OTP and logs in via ChatSyncBridge; returns null if the call fails.
 */
internal fun verifyOtpRequest(
    mobile: MutableState<String>,
    otp: MutableState<String>,
): AuthResponse? = runCatching {
    // runCatching turns any thrown exception into null, which the handler reports as an invalid
    // OTP.
    ChatSyncBridge.verifyOtpAndLogin(mobile.value, otp.value, "login")
}.getOrNull()
