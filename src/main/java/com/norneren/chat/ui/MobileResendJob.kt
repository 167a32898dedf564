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
        // A failed send says so and leaves the timer at zero, so Resend stays offered; only a sent
        // code restarts the 30-second timer.
        if (response == null || !response.success) { setMobileInfo(info, response?.message ?: "Could not resend the OTP"); return }
        setTimerSeconds(timerSeconds, 30)
        setMobileInfo(info, response?.message ?: "OTP resent")
    }
}
