/*
 * Shows a confirmation toast when the result succeeded; failures stay silent.
 */
package com.norneren.chat.ui

import android.content.Context

internal suspend fun showPayoutDone(res: Result<*>, ctx: Context) {
    if (res.isSuccess) {
        InfoToast(ctx, "✅ Withdrawal marked as Payout Done!")
    }
}
