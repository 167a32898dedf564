/*
 * Renders the starred messages of one chat as stacked rows, or a muted placeholder when there are
 * none. Each row shows who sent the message, its text and the output of timeHm on its creation
 * time; tapping anywhere on the row hands the message id to onOpenMessage, which leaves what
 * opening does to the caller. Rows keep the list's order and are separated by thin divider lines.
 */
package com.norneren.chat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norneren.chat.data.ChatMessage
import com.norneren.chat.ui.components.timeHm
import com.norneren.chat.ui.theme.divider
import com.norneren.chat.ui.theme.emerald
import com.norneren.chat.ui.theme.onSurface
import com.norneren.chat.ui.theme.textMuted

// ===========================================================================
// STARRED MESSAGES IN THIS CHAT VIEW
// ===========================================================================
@Composable
internal fun ChatInfoStarredContent(starredMessages: List<ChatMessage>, onOpenMessage: (String) -> Unit) {
    // An empty list yields only the placeholder text, with no rows or dividers.
    if (starredMessages.isEmpty()) {
        Text("No starred messages in this chat", Modifier.padding(20.dp), color = textMuted, fontSize = 14.sp)
    } else {
        starredMessages.forEach { message ->
            Column(
                Modifier.fillMaxWidth().clickable { onOpenMessage(message.id) }
                    .padding(horizontal = 16.dp, vertical = 12.dp)
            ) {
                // Own messages are labelled "You" instead of the stored sender name.
                Text(
                    if (message.mine) "You" else message.senderName,
                    color = emerald, fontSize = 13.sp, fontWeight = FontWeight.SemiBold
                )
                // Long content is cut to three lines ending in an ellipsis, so each row stays
                // compact.
                Text(message.content, color = onSurface, fontSize = 15.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
                Text(
                    timeHm(message.createdAt),
                    color = textMuted, fontSize = 11.sp,
                    modifier = Modifier.padding(top = 4.dp)
                )
            }
            // A divider follows every row, including the last one.
            Spacer(Modifier.fillMaxWidth().height(1.dp).background(divider))
        }
    }
}
