/*
 * Verifies the OTP on the IO dispatcher, clears loading back on the caller's context, then either
 * passes a built User and the token to onSuccess or sets error.
 */
package com.norneren.chat.ui

import androidx.compose.runtime.MutableState
import com.norneren.chat.data.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** OTP login: verifies the OTP off the main thread and reports the user and token on success. */
suspend fun handleOtpLoginResponse(
    mobile: MutableState<String>,
    otp: MutableState<String>,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    onSuccess: (User, String) -> Unit,
) {
    val res = withContext(Dispatchers.IO) { verifyOtpRequest(mobile, otp) }
    loading.value = false
    // A null res means verifyOtpRequest caught an exception, and success alone is not enough
    // without a non-blank token and a user id.
    if (res != null && res.success && !res.token.isNullOrBlank() && res.userId != null) {
        val user = User(id = res.userId.toString(), publicId = res.mobileNumber ?: mobile.value,
            fullName = res.username ?: "User",
            username = res.username ?: "User")
        onSuccess(user, res.token)
    } else {
        error.value = res?.message ?: "Invalid OTP. Please check and try again."
    }
}
