/*
 * Sends a reject action for one withdrawal id through the chat sync bridge, then shows a toast on
 * the main thread.
 */
package com.norneren.chat.ui

import android.widget.Toast
import com.norneren.chat.data.ChatSyncBridge
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun rejectWithdrawal(wId: Int, ctx: android.content.Context) {
  val res = ChatSyncBridge.actionWithdrawal("YOUR_ADMIN_TOKEN", wId, "reject")
  withContext(Dispatchers.Main) {
    when {
      // Only a successful result shows a toast.
      res.isSuccess -> Toast.makeText(ctx, "❌ Withdrawal rejected & refunded to user.", Toast.LENGTH_SHORT).show()
    }
  }
}
