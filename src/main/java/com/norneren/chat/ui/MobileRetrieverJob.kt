/*
 * Verifies the code in clean for the number in mobile. On success it passes a built User and token
 * to onSuccess, and otherwise it writes a message into error. Loading is cleared first, so waiting
 * ends either way.
 */
package com.norneren.chat.ui

import androidx.compose.runtime.MutableState
import com.norneren.chat.data.ChatSyncBridge
import com.norneren.chat.data.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Verifies the OTP on the IO dispatcher; any failure counts as no response. */
internal class MobileRetrieverJob(
    private val onSuccess: (User, String) -> Unit,
    private val clean: String,
    private val mobile: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
) {
    suspend fun run() {
        val response = withContext(Dispatchers.IO) {
            try {
                ChatSyncBridge.verifyOtpAndLogin(mobileValue(mobile), clean, "login")
            } catch (_: Throwable) { null }
        }
        setMobileLoading(loading, false)
        // Kept in a local so isNullOrBlank smart-casts it to a non-null String for onSuccess.
        val token = response?.token
        // A successful response with a blank token or a null userId still falls to the error
        // branch.
        if (response != null && response.success && !token.isNullOrBlank() && response.userId != null) {
            onSuccess(
                User(
                    id = response.userId.toString(),
                    username = response.mobileNumber ?: mobileValue(mobile),
                    fullName = response.username ?: "User",
                    publicId = response.mobileNumber ?: mobileValue(mobile),
                ),
                token,
            )
        } else {
            // A null response, or one without a message, shows the generic text.
            setMobileError(error, response?.message ?: "Invalid OTP. Please check and try again.")
        }
    }
}
