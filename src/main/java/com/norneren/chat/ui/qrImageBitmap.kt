package com.norneren.chat.ui

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.ImageBitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/** Renders the public-id QR code as a bitmap (null if generation fails). */
fun qrImageBitmap(publicId: String): ImageBitmap? =
    // The id is encoded behind a fixed prefix.
    runCatching { qrBitmap("TRINGCHAT:$publicId", 420).asImageBitmap() }.getOrNull()

/** Encodes [text] as a black-on-white QR code of [size] x [size] pixels with a one-module margin. */
fun qrBitmap(text: String, size: Int = 512): Bitmap {
    val m = QRCodeWriter().encode(
        text, BarcodeFormat.QR_CODE, size, size,
        mapOf(EncodeHintType.MARGIN to 1, EncodeHintType.CHARACTER_SET to "UTF-8"),
    )
    val px = IntArray(m.width * m.height) { if (m.get(it % m.width, it / m.width)) Color.BLACK else Color.WHITE }
    return Bitmap.createBitmap(m.width, m.height, Bitmap.Config.ARGB_8888).apply { setPixels(px, 0, m.width, 0, 0, m.width, m.height) }
}
