/*
 * Runs referral-code generation off the main thread, then clears the generating flag, shows a
 * toast and, on success, reloads the referral list into the given states.
 */
package com.norneren.chat.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.norneren.chat.data.Api
import com.norneren.chat.data.ReferralCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun generateReferralCode(
    api: Api,
    generating: MutableState<Boolean>,
    ctx: Context,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    codes: MutableState<List<ReferralCode>>,
    invitedBy: MutableState<String>
) {
    val res = withContext(Dispatchers.IO) { generateReferralResult(api) }
    // Cleared before either branch runs, so the flag resets whether generation succeeded or
    // failed.
    generating.value = false
    res.onSuccess {
        InfoToast(ctx, "New referral code generated")
        reloadReferrals(scope, loading, api, codes, invitedBy, ctx)
    }.onFailure { InfoToast(ctx, it.message ?: "Could not generate") }
}
