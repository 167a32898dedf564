/*
 * Requests a link code and pairs its code with a QR bitmap; any thrown error becomes a failed
 * Result.
 */
package com.norneren.chat.ui

import android.graphics.Bitmap
import com.norneren.chat.data.Api

fun createLinkCodeResult(api: Api): Result<Pair<String, Bitmap>> =
    runCatching {
        val j = api.createLinkCode()
        // A blank or missing url field falls back to the qr field as the encoded payload.
        val payload = j.optString("url").ifBlank { j.optString("qr") }
        j.optString("code") to qrBitmap(payload)
    }
