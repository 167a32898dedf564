/*
 * Rejects deposit depId through the sync bridge and shows a toast on success.
 */
package com.norneren.chat.ui

import android.content.Context
import android.widget.Toast

import com.norneren.chat.data.ChatSyncBridge

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun rejectPayment(depId: Int, ctx: Context) {
    val res = ChatSyncBridge.actionDeposit("<ADMIN_TOKEN>", depId, "reject")
    // Switches to the main thread for the toast; a failed result stays silent.
    withContext(Dispatchers.Main) {
        if (res.isSuccess) {
            Toast.makeText(ctx, "❌ Payment rejected.", Toast.LENGTH_SHORT).show()
        }
    }
}
