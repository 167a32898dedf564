/*
 * Decrypts one message on the IO dispatcher and stores the returned text, or an error message,
 * under its id in the plain map.
 */
package com.norneren.chat.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.norneren.chat.data.Api
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun decryptIntoPlain(
    plain: SnapshotStateMap<String, String>, id: String, api: Api
) {
    val text = withContext(Dispatchers.IO) { decryptMessageText(api, id) }
    plain[id] = text
}
