/*
 * Decrypts, one at a time on the IO dispatcher, each loaded message whose content looks like a
 * JSON object, and stores the result under its id in the plain map. It then clears the flag and
 * shows a toast.
 */
package com.norneren.chat.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.norneren.chat.data.Api
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun decryptAllMessages(
    ctx: Context, msgs: MutableState<List<JSONObject>>,
    plain: SnapshotStateMap<String, String>, api: Api,
    decrypting: MutableState<Boolean>
) {
    for (m in msgs.value) {
        if (!m.optString("content").trim().startsWith("{")) continue
        val id = m.optString("id")
        // Ids already in the map are skipped.
        if (plain[id] != null) continue
        val txt = withContext(Dispatchers.IO) { decryptMessageTextInBatch(api, id) }
        plain[id] = txt
    }
    decrypting.value = false
    InfoToast(ctx, "Decrypted")
}
