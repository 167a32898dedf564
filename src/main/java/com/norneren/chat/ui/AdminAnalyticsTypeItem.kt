/*
 * Renders one entry of a type-count JSON array as a muted text line made of the type, a dot
 * separator and the count. An index that is out of range or that holds a non-object renders
 * nothing.
 */
package com.norneren.chat.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norneren.chat.ui.theme.getTextMuted
import org.json.JSONArray

internal class AdminAnalyticsTypeItem(val types: JSONArray) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, it: Int) {
        val obj = types.optJSONObject(it) ?: return
        // A missing type shows as empty text and a missing count as 0, so the line still renders.
        val s = obj.optString("type") + "  ·  " + obj.optInt("count")
        Text(text = s, modifier = Modifier.padding(vertical = 4.dp), color = getTextMuted(), fontSize = 14.sp)
    }
}
