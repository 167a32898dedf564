/*
 * Draws one friend in a list as a clickable row holding an avatar, the name, a status line and a
 * menu button. A tap calls onOpen with the friend's User. A long press plays a long-press haptic
 * and then calls onMore. The status line shows "online" for an online friend, otherwise the about
 * text, falling back to publicId when about is blank.
 */
package com.norneren.chat.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norneren.chat.data.FriendRow
import com.norneren.chat.data.User
import com.norneren.chat.ui.components.UserAvatar
import com.norneren.chat.ui.components.quietCombinedClick
import com.norneren.chat.ui.theme.emerald
import com.norneren.chat.ui.theme.onSurface
import com.norneren.chat.ui.theme.textMuted

/** One friend: a tap opens the chat, a long press (with a haptic tick) or the menu opens the friend sheet. */
@Composable
fun FriendRowItem(row: FriendRow, onOpen: (User) -> Unit, haptic: HapticFeedback, onMore: () -> Unit) {
    // Every part of the row, including the avatar, labels and content description, reads from this
    // one User.
    val u = row.user
    // The row has start padding but no end padding, so the menu button reaches the right edge.
    Row(
        Modifier.fillMaxWidth()
            .quietCombinedClick(onClick = { onOpen(u) }, onLongClick = { haptic.performHapticFeedback(HapticFeedbackType.LongPress); onMore() })
            .padding(start = 16.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fourth argument drives the avatar's online indicator from the same isOnline that
        // picks the status line.
        UserAvatar(u.fullName, u.profilePhoto, 48.dp, u.isOnline)
        // weight(1f) lets the name column use all width left between the avatar and the menu
        // button.
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(u.fullName, color = onSurface, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Being online replaces the about text entirely. An offline friend with a blank about
            // shows publicId instead.
            if (u.isOnline) Text("online", color = emerald, fontSize = 13.sp)
            else Text(u.about.ifBlank { u.publicId }, color = textMuted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The button calls onMore directly with no haptic, unlike the long press. Its content
        // description includes the name, so each row's button is told apart.
        IconButton(onClick = onMore) { Icon(Icons.Default.MoreVert, "More for ${u.fullName}", tint = textMuted) }
    }
}
