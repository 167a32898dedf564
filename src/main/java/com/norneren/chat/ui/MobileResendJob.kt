package com.norneren.chat.ui

import androidx.compose.runtime.MutableState
import com.norneren.chat.data.ChatSyncBridge
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class MobileResendJob(
    private val mobile: MutableState<String>,
    private val timerSeconds: MutableState<Int>,
    private val info: MutableState<String>,
) {
    suspend fun run() {
        val response = withContext(Dispatchers.IO) {
            try {
                ChatSyncBridge.sendOtp(mobileValue(mobile), "login")
            } catch (_: Throwable) { null }
        }
        // The 30-second timer restarts even when sending failed; a null response still shows "OTP
        // resent".
        setTimerSeconds(timerSeconds, 30)
        setMobileInfo(info, response?.message ?: "OTP resent")
    }
}
