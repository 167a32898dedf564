/*
 * Renders one lazy-list row from the conversation JSON at index i, showing an avatar, a title, a
 * one-line preview and a trailing arrow. When the entry has otherUser, a "User" link is also
 * shown. Tapping the row runs openThreadAction, built from onOpenThread, the entry and the title.
 * Tapping "User" runs UserOpenClick, which hands onOpenUser that user's id and fullName.
 */
package com.norneren.chat.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norneren.chat.ui.components.UserAvatar
import com.norneren.chat.ui.components.timeAgo
import com.norneren.chat.ui.theme.emerald
import com.norneren.chat.ui.theme.onSurface
import com.norneren.chat.ui.theme.textMuted

import org.json.JSONObject

internal class AdminUserRowContent(
    private val items: List<JSONObject>,
    private val onOpenThread: (String, String) -> Unit,
    private val onOpenUser: (String, String) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(i: Int) {
        val c = items[i]
        val otherUser = c.optJSONObject("otherUser")
        // A non-blank title wins. Otherwise otherUser's fullName is used, which can itself be
        // blank, and type is used only when otherUser is absent. For example, a blank title, no
        // otherUser and type "GROUP" give "GROUP".
        val title = (c.optString("title").ifBlank {
            otherUser?.optString("fullName") ?: c.optString("type")
        }).toString()
        // Example of the preview below: with no lastMessage, type "DIRECT" and messageCount 3, it
        // reads "direct · 3 messages". An IMAGE message shows "[IMAGE] · " followed by its
        // timeAgo.
        val lm = c.optJSONObject("lastMessage")
        // Summary line when there is no last message, a type tag for non-text messages, otherwise the text itself
        val preview = if (lm == null) "${c.optString("type").lowercase()} · ${c.optInt("messageCount")} messages" else if (lm.optString("type") != "TEXT") "[${lm.optString("type")}] · ${timeAgo(lm.optString("createdAt"))}" else lm.optString("content").ifBlank { lm.optString("type") }.toString()
        // A blank profilePhoto becomes null, so UserAvatar never receives an empty string.
        val photo = otherUser?.optString("profilePhoto")?.ifBlank { null }
        // The click handler is remembered with onOpenThread, the entry and the title as keys, so
        // it is rebuilt only when one of them changes.
        Row(Modifier.fillMaxWidth().clickable(onClick = remember(onOpenThread, c, title) { openThreadAction(onOpenThread, c, title) }).padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            UserAvatar(title, photo, 44.dp)
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                Text(title, color = onSurface, fontSize = 16.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(preview, color = textMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // The handler is keyed on the callback and otherUser, so recompositions reuse the same
            // UserOpenClick.
            if (otherUser != null) Text("User", color = emerald, fontSize = 12.sp, fontWeight = FontWeight.Medium, modifier = Modifier.clickable(onClick = remember(onOpenUser, otherUser) { UserOpenClick(onOpenUser, otherUser) }).padding(end = 8.dp))
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = Color(0xFFD1D5DB))
        }
    }
}
