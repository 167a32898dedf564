/*
 * Draws one admin story row: a tappable author column with name and a summary line, beside a red
 * Remove label. Clicks go to OpenUserClick and RemoveStoryClick objects, and the remove handler
 * also gets the scope, the API and the shared rows state.
 */
package com.norneren.chat.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import com.norneren.chat.data.Api
import com.norneren.chat.ui.theme.onSurface
import com.norneren.chat.ui.theme.textMuted
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
internal fun LazyItemScope.AdminStoryRow(items: List<JSONObject>, index: Int, onOpenUser: (String, String) -> Unit, scope: CoroutineScope, api: Api, context: Context, rows: MutableState<List<JSONObject>>) {
    // Throws if index falls outside items, so the caller must pass a valid position.
    val s = items[index]
    // User is null when the story has no user object, and only then does the name fall back to
    // "User"; a user with no fullName shows an empty string.
    val user = s.optJSONObject("user")
    Row(modifier = Modifier.fillMaxWidth().padding(Dp(16f), Dp(10f)), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f).clickable(onClick = OpenUserClick(user, onOpenUser)), horizontalAlignment = Alignment.Start) {
            Text(user?.optString("fullName") ?: "User", color = onSurface, fontWeight = FontWeight.SemiBold)
            // Example: type "IMAGE", blank content and 12 views give "IMAGE · media · 12 views";
            // non-blank content is cut to 80 characters, and a missing views key shows 0.
            Text(s.optString("type") + " · " + (s.optString("content").ifBlank { "media" }).take(80) + " · " + s.optInt("views") + " views", color = textMuted, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        Text("Remove", color = Color(0xFFDC2626), fontSize = 13.sp, modifier = Modifier.clickable(onClick = RemoveStoryClick(scope, api, s, context, rows)))
    }
}
