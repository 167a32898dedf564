/*
 * Approves deposit depId through the sync bridge and shows a toast on success.
 */
package com.norneren.chat.ui

import android.content.Context
import android.widget.Toast

import com.norneren.chat.data.ChatSyncBridge

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun approvePayment(depId: Int, ctx: Context) {
    val res = ChatSyncBridge.actionDeposit("<ADMIN_TOKEN>", depId, "approve")
    // Toasts need the main thread; a failed result shows nothing.
    withContext(Dispatchers.Main) {
        if (res.isSuccess) {
            Toast.makeText(ctx, "✅ Payment verified and credited!", Toast.LENGTH_SHORT).show()
        }
    }
}
