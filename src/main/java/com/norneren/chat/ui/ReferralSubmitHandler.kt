package com.norneren.chat.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Validates a referral/ID code and, if it is valid, passes the trimmed code and optional
 * message to [onValid]; otherwise shows the error message.
 */
suspend fun handleReferralSubmit(
    code: MutableState<String>,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    validate: suspend (code: String) -> Pair<Boolean, String?>,
    onValid: (code: String, message: String?) -> Unit,
) {
    val sent = code.value.trim()
    val (ok, msg) = withContext(Dispatchers.IO) { referralValidateRequest(code, validate) }
    // Cleared before branching, so both outcomes end the loading state.
    loading.value = false
    if (ok) {
        // The code read before validation is passed on, not edits made while it ran.
        onValid(sent, msg)
    } else {
        // A failed check with no message shows the fallback text.
        error.value = msg ?: "Invalid ID or code"
    }
}
