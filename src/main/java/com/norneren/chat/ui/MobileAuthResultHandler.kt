package com.norneren.chat.ui

import androidx.compose.runtime.MutableState
import com.norneren.chat.data.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Verifies the entered digits off the main thread and, when the response carries a
 * token and user id, builds the [User] and passes it with the token to [onSuccess].
 */
suspend fun handleMobileAuthResponse(
    digits: String,
    mobile: MutableState<String>,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    onSuccess: (User, String) -> Unit,
) {
    val res = withContext(Dispatchers.IO) { verifyOtpResult(digits, mobile) }
    // Loading is cleared before branching, so both the success and the error path stop the
    // spinner.
    loading.value = false
    // All four checks must pass; a success flag without a non-blank token or a user id falls to
    // the error branch.
    if (res != null && res.success && !res.token.isNullOrBlank() && res.userId != null) {
        val user = User(
            id = res.userId.toString(),
            publicId = res.mobileNumber ?: mobile.value,
            fullName = res.username ?: "User",
            username = res.username ?: "User",
        )
        onSuccess(user, res.token)
    } else {
        // A null response shows the fallback message.
        error.value = res?.message ?: "Invalid OTP. Please check and try again."
    }
}
