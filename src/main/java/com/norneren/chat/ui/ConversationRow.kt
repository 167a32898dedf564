/*
 * Draws one conversation in the list from a Conversation plus flags and callbacks from the caller,
 * with nothing remembered between recompositions. The caller's flags (typing, pinned, unread,
 * selected) and the conversation's own fields (muted, locked, unread count, last message) together
 * decide what is shown. The preview line is picked by priority: typing, then a non-blank draft,
 * then the locked notice, then the last message. ticks adds delivery marks to the last message
 * only when it was sent by the current user.
 */
package com.norneren.chat.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norneren.chat.data.Conversation
import com.norneren.chat.ui.components.UserAvatar
import com.norneren.chat.ui.components.timeAgo
import com.norneren.chat.ui.theme.Emerald
import com.norneren.chat.ui.theme.OnSurface
import com.norneren.chat.ui.theme.TextMuted

// A conversation row: avatar (tap: onMore), name, time, preview line (typing, draft or last message with ticks), badges and an optional ⋮ (onOpen).
/**
 * Arguments come in this order. isSelected, isPinned, isUnread and isTyping share a type, so
 * swapping two of them compiles silently.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ConversationRow(
    conversation: Conversation, draft: String?, isTyping: Boolean, isPinned: Boolean, isUnread: Boolean,
    onClick: () -> Unit, onLongClick: () -> Unit, onMore: () -> Unit, isSelected: Boolean, onOpen: (() -> Unit)?,
) {
    // Short alias only; every field below is read from the same Conversation.
    val c = conversation
    // A selected row gets a light Emerald tint at 0.12 alpha, and the others stay transparent. Tap
    // and long press on the whole row go to onClick and onLongClick.
    Row(
        Modifier.fillMaxWidth().background(if (isSelected) Emerald.copy(alpha = 0.12f) else Color.Transparent)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The avatar has its own clickable, so a tap there is handled by onMore and not by the
        // row's onClick. The photo falls back from the other user's photo to the group avatar. The
        // online dot shows only when otherUser exists and isOnline is true, so groups never show
        // it.
        Box(Modifier.combinedClickable(onClick = onMore)) { UserAvatar(c.displayName, c.otherUser?.profilePhoto ?: c.groupAvatar, 48.dp, online = c.otherUser?.isOnline == true) }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all width left over after the 48dp avatar and the 12dp
        // gap.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The name takes the width the time leaves, so a long name is cut with an ellipsis
                // and the time stays visible.
                Text(c.displayName, fontWeight = FontWeight.SemiBold, color = OnSurface, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                // The time turns Emerald whenever unreadCount > 0, even when isUnread is false and
                // no badge is drawn.
                Text(timeAgo(c.lastMessageAt), fontSize = 12.sp, color = if (c.unreadCount > 0) Emerald else TextMuted)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The first matching case wins. With isTyping true and a draft of "hi", the line
                // shows "typing…". For a GROUP chat whose last message is someone else's, sender
                // "A" and text "ok" give "A: ok". A null lastMessage shows only the prefix.
                val (preview, color) = when {
                    isTyping -> "typing…" to Emerald
                    // A blank or whitespace-only draft is skipped, and the line falls through to
                    // the locked or last-message case.
                    !draft.isNullOrBlank() -> "Draft: $draft" to Color(0xFFE53935)
                    // A locked chat hides its last message text, but typing and draft still take
                    // priority over it.
                    c.chatLocked -> "🔒 Locked chat" to TextMuted
                    else -> (ticks(c) + (c.lastMessageSender?.takeIf { c.type == "GROUP" && !c.lastMessageMine }?.let { "$it: " } ?: "") + (c.lastMessage ?: "")) to TextMuted
                }
                // weight(1f) makes the preview give way first, so the mute, pin, badge and ⋮ marks
                // after it keep their room.
                Text(preview, color = color, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                if (c.isMuted) Text("🔕", fontSize = 12.sp)
                if (isPinned) Text("📌", fontSize = 12.sp)
                // The count badge needs both the caller's isUnread and a positive unreadCount. A
                // count of 0 draws nothing.
                if (isUnread && c.unreadCount > 0) Text(
                    "${c.unreadCount}", color = Color.White, fontSize = 12.sp,
                    modifier = Modifier.padding(start = 6.dp).background(Emerald, CircleShape).padding(horizontal = 7.dp, vertical = 1.dp),
                )
                // The ⋮ is drawn only for a non-null onOpen. ConversationActionsRow passes null,
                // so its rows never show it.
                if (onOpen != null) Text("⋮", color = TextMuted, modifier = Modifier.padding(start = 8.dp).combinedClickable(onClick = onOpen))
            }
        }
    }
}

/** ✓ sent, ✓✓ delivered, blue ✓✓ seen, for my own last message. */
private fun ticks(c: Conversation): String = when {
    // Messages from others get no ticks, so the preview starts with the sender prefix or the text.
    !c.lastMessageMine -> ""
    // Either the boolean flag or the status string is enough. The seen case is checked before
    // delivered.
    c.lastSeen || c.lastStatus == "seen" -> "✓✓ "
    c.lastDelivered || c.lastStatus == "delivered" -> "✓✓ "
    else -> "✓ "
}
