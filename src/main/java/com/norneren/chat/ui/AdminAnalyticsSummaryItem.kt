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

internal class AdminAnalyticsSummaryItem(val calls: JSONObject, val s: JSONObject, val storage: JSONObject) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Spacer(Modifier.height(16.dp))
        val onSurface = getOnSurface()
        val spSp = 15.sp
        Text(text = "Calls", color = onSurface, fontSize = spSp, fontWeight = FontWeight.SemiBold)
        // The local `s` shadows the `s` property from here on; missing counts and duration read as
        // 0.
        val s = "Total " + calls.optInt("totalCalls") + "  ·  last 7 days " + calls.optInt("last7Days") + "  ·  " + formatCallDuration(calls.optInt("totalDuration"))
        val textMuted = getTextMuted()
        val spSp2 = 14.sp
        Text(text = s, modifier = Modifier.padding(top = 4.dp, bottom = 8.dp), color = textMuted, fontSize = spSp2)
        val textMuted2 = getTextMuted()
        val spSp3 = 14.sp
        // `this.s` is the constructor JSONObject, not the local string above.
        Text(text = "Storage " + formatBytes(this.s.optLong("totalStorage")), color = textMuted2, fontSize = spSp3)
        // One line per storage category
        for (key in storage.keys().asSequence().toList()) {
            // A missing or non-numeric size is shown as formatBytes(0).
            val s2 = "" + key + "  ·  " + formatBytes(storage.optLong(key))
            val textMuted3 = getTextMuted()
            val spSp4 = 13.sp
            Text(text = s2, modifier = Modifier.padding(top = 4.dp), color = textMuted3, fontSize = spSp4)
        }
    }
}
