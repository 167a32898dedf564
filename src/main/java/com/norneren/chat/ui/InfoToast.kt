package com.norneren.chat.ui

import android.content.Context
import android.widget.Toast

/** A short toast with a status or error message. */
fun InfoToast(ctx: Context, msg: String) {
    Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
}
