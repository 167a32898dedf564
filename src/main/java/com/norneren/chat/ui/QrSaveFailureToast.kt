package com.norneren.chat.ui

import android.content.Context
import android.widget.Toast

/** Shown when saving the QR code to the gallery fails. */
internal fun showQrSaveFailureToast(ctx: Context, e: Exception) {
    // A null exception message appears in the toast as "null".
    Toast.makeText(ctx, "Failed to save QR: ${e.message}", Toast.LENGTH_SHORT).show()
}
