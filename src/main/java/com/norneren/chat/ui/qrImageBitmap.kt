package com.norneren.chat.ui

import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.ImageBitmap

/**
 * Any error from building the code comes back as a failed Result.
 */
private suspend fun qrImageBitmap(publicId: String): Result<ImageBitmap> =
    runCatching {
        // The id is encoded behind a fixed prefix.
        qrBitmap("TRINGCHAT:$publicId").asImageBitmap()
    }
