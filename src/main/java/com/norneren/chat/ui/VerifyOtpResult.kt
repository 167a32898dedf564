/*
 * Verifies entered OTP digits as a login for the stored mobile, turning any thrown failure into
 * null.
 */
package com.norneren.chat.ui

import androidx.compose.runtime.MutableState
import com.norneren.chat.data.AuthResponse
import com.norneren.chat.data.ChatSyncBridge

internal suspend fun verifyOtpResult(digits: String, mobile: MutableState<String>): AuthResponse? =
    runCatching { ChatSyncBridge.verifyOtpAndLogin(readMobile(mobile), digits, "login") }.getOrNull()
