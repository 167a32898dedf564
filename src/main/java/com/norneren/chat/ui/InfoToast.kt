package com.norneren.chat.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

/** A short toast with a status or error message; from another thread it is posted to the main one. */
fun InfoToast(ctx: Context, msg: String) {
    if (Looper.myLooper() == Looper.getMainLooper()) Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
    else Handler(Looper.getMainLooper()).post { Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show() }
}
