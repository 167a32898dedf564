/*
 * Sends an approve action for one withdrawal id through the chat sync bridge and reports success
 * with a toast.
 */
package com.norneren.chat.ui

import android.widget.Toast
import com.norneren.chat.data.ChatSyncBridge
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun approveWithdrawal(wId: Int, ctx: android.content.Context) {
  val res = ChatSyncBridge.actionWithdrawal("YOUR_ADMIN_TOKEN", wId, "approve")
  // Toast calls need the main thread.
  withContext(Dispatchers.Main) {
    if (res.isSuccess) Toast.makeText(ctx, "✅ Withdrawal approved.", Toast.LENGTH_SHORT).show()
  }
}
