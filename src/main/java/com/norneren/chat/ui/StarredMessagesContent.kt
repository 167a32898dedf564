/*
 * Renders a list of messages as tappable entries, or a single muted notice when the list is empty.
 * Each entry shows a sender label, the content cut to three lines and a time, followed by a thin
 * divider. Invoking the class emits these nodes straight into the caller's layout.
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

/** Lists the starred messages of a chat; tapping one opens it by its id. */
internal class StarredMessagesContent internal constructor(
    val starredMessages: List<ChatMessage>,
    val onOpenMessage: (String) -> Unit,
) {

    @Composable
    operator fun invoke() {
        if (starredMessages.isEmpty()) {
            Text(
                "No starred messages in this chat",
                Modifier.padding(20.dp),
                color = textMuted,
                fontSize = 14.sp,
            )
        } else {
            // Entries and dividers go directly into the caller's scope with no wrapping container,
            // so the caller must supply a vertical layout such as a Column for them to stack.
            for (message in starredMessages) {
                // The click modifier comes before the padding, so the whole padded area responds
                // to a tap and passes that message's id to the callback.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clickable { onOpenMessage(message.id) }
                        .padding(horizontal = 16.dp, vertical = 12.dp)
                ) {
                    // Messages flagged as the user's own show "You" in place of the stored sender
                    // name.
                    Text(
                        if (message.mine) "You" else message.senderName,
                        color = emerald,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Long content stops at three lines and ends in an ellipsis, so one message
                    // cannot grow the list without bound.
                    Text(
                        message.content,
                        color = onSurface,
                        fontSize = 15.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 3,
                    )
                    Text(
                        timeHm(message.createdAt),
                        Modifier.padding(top = 4.dp),
                        color = textMuted,
                        fontSize = 11.sp,
                    )
                }
                // A divider follows every entry, the last one included.
                Spacer(
                    Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(divider)
                )
            }
        }
    }
}
