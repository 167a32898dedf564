/*
 * Renders the summary block of the admin analytics list. It shows a Calls heading, then one muted
 * line with total calls, calls in the last seven days and the formatted total duration. After that
 * it shows the total storage and one size line for each key of the storage object. The call
 * counts, the full analytics reply and the storage breakdown arrive as three separate JSON
 * objects, which are only read and never changed.
 */
package com.norneren.chat.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norneren.chat.ui.components.formatCallDuration
import com.norneren.chat.ui.theme.getOnSurface
import com.norneren.chat.ui.theme.getTextMuted
import org.json.JSONObject

internal class AdminAnalyticsSummaryItem(val calls: JSONObject, val analytics: JSONObject, val storage: JSONObject) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Leaves a 16dp gap between the previous list content and the Calls heading.
        Spacer(Modifier.height(16.dp))
        Text(text = "Calls", color = getOnSurface(), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        // Missing counts and duration read as 0.
        val s = "Total " + calls.optInt("totalCalls") + "  ·  last 7 days " + calls.optInt("last7Days") + "  ·  " + formatCallDuration(calls.optInt("totalDuration"))
        Text(text = s, modifier = Modifier.padding(top = 4.dp, bottom = 8.dp), color = getTextMuted(), fontSize = 14.sp)
        // The total storage is read from the whole analytics reply, not from the storage object.
        Text(text = "Storage " + formatBytes(this.analytics.optLong("totalStorage")), color = getTextMuted(), fontSize = 14.sp)
        // One line per storage category
        for (key in storage.keys().asSequence().toList()) {
            // A storage value that is missing or not a number is formatted as 0 bytes.
            val s2 = "" + key + "  ·  " + formatBytes(storage.optLong(key))
            Text(text = s2, modifier = Modifier.padding(top = 4.dp), color = getTextMuted(), fontSize = 13.sp)
        }
    }
}
