package com.norneren.chat.ui

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/** Renders the public-id QR code as a bitmap (null if generation fails). */
fun qrImageBitmap(publicId: String): ImageBitmap? =
    runCatching { qrBitmap("TRINGCHAT:$publicId", 420).asImageBitmap() }.getOrNull()
