/*
 * Renders one hourly entry of an analytics JSON array as a labeled mini bar.
 */
package com.norneren.chat.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONArray

internal class AdminAnalyticsHourItem(val hours: JSONArray) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, it: Int) {
        val obj = hours.optJSONObject(it) ?: return
        // Hour 7 becomes "07h" and a missing hour reads 0, so the label is "00h".
        MiniBar("" + obj.optInt("hour").toString().padStart(2, '0') + "h", obj.optInt("count"), hours)
    }
}
