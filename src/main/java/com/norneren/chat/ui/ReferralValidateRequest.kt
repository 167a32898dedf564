package com.norneren.chat.ui

import androidx.compose.runtime.MutableState

/**
 * Validates the typed referral code via the caller-provided validator; returns the raw
 * (isValid, message) pair. Runs off-thread (uses IO in the caller).
 */
internal suspend fun referralValidateRequest(
    code: MutableState<String>,
    validate: suspend (String) -> Pair<Boolean, String?>,
): Pair<Boolean, String?> = validate(code.value.trim())
