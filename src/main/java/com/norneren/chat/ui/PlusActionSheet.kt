/*
 * Shows a bottom sheet of shortcut entries over a dimmed scrim. PlusActionSheet owns the
 * visibility, the scrim and the slide animation, and passes all seven callbacks to
 * BrandChromePlusActionSheetContent for the body. PlusCard and PlusRow are two entry layouts, each
 * clickable as a whole.
 */
package com.norneren.chat.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.norneren.chat.ui.theme.ChipBg
import com.norneren.chat.ui.theme.Emerald
import com.norneren.chat.ui.theme.OnSurface
import com.norneren.chat.ui.theme.TextMuted

/** The plus action sheet: slides up over a scrim while [visible]; a tap on the scrim dismisses it. */
@Composable
fun PlusActionSheet(
    visible: Boolean, onDismiss: () -> Unit, onScan: () -> Unit, onEnterId: () -> Unit, onNewChat: () -> Unit,
    onNewGroup: () -> Unit, onStatus: () -> Unit, onFriends: () -> Unit,
) {
    // The scrim is not animated, so it appears and vanishes at once while the sheet still slides.
    // It is drawn first, so the sheet box lies above it. That box has no click handler, so a tap
    // outside the sheet reaches the scrim and calls onDismiss.
    if (visible) Box(Modifier.fillMaxSize().background(Color(0x66000000)).clickable(onClick = onDismiss))
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        // The lambda receives the sheet's full height, so a 400 px sheet enters from 400 px below
        // and leaves by the same offset.
        AnimatedVisibility(visible, enter = slideInVertically { it }, exit = slideOutVertically { it }) {
            // The call returns a function, which is then invoked with this
            // AnimatedVisibilityScope.
            BrandChromePlusActionSheetContent(onDismiss, onScan, onEnterId, onNewChat, onNewGroup, onStatus, onFriends)(this)
        }
    }
}

/** A large entry of the sheet: icon, title and a line of explanation. */
@Composable
internal fun PlusCard(icon: @Composable () -> Unit, title: String, subtitle: String, onClick: () -> Unit) {
    // Modifier order matters here. The outer padding comes before the background, which leaves a
    // gap around the rounded card. Clickable follows the background, so the whole card, including
    // its inner 16 dp, is the touch target.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp).background(ChipBg, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick).padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.padding(end = 12.dp)) { icon() }
        Column {
            Text(title, color = OnSurface, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = TextMuted)
        }
    }
}

/** A plain entry of the sheet. */
@Composable
internal fun PlusRow(title: String, icon: ImageVector, onClick: () -> Unit) {
    // Clickable comes before the padding, so the padded area is part of the touch target too.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 24.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, tint = Emerald)
        Spacer(Modifier.width(16.dp))
        Text(title, color = OnSurface)
    }
}
