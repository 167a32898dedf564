/*
 * Draws one bar for a day's count from a JSON array of per-day objects.
 */
package com.norneren.chat.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONArray

@Composable
private fun LazyItemScope.adminDayBar(msgs: JSONArray, index: Int) {
    // An index holding no object draws nothing.
    val m = msgs.optJSONObject(index) ?: return
    val date = m.optString("date")
    // The label keeps the date's last five characters; a missing date gives an empty label.
    MiniBar(label = date.takeLast(5), value = m.optInt("count"), arr = msgs)
}
