package com.norneren.chat.ui

import android.content.Context
import android.widget.Toast

internal suspend fun showPayoutDone(res: Result<*>, ctx: Context) {
    // A failed result shows nothing, and the result's value is never read.
    if (res.isSuccess) {
        Toast.makeText(ctx, "✅ Withdrawal marked as Payout Done!", Toast.LENGTH_SHORT).show()
    }
}
