/*
 * Wraps referral generation so that thrown exceptions become a failed Result.
 */
package com.norneren.chat.ui

import com.norneren.chat.data.Api

suspend fun generateReferralResult(api: Api): Result<String> =
    runCatching { api.generateReferral() }
