/*
 * Builds the body of the plus action sheet as one column: a drag handle, an "Add" title, two
 * larger cards for scanning a QR code or entering an ID, then four compact rows for a new chat, a
 * new group, a new status and friends. The seven callbacks are held as fields and read when an
 * entry is tapped. Every entry's click handler first calls onDismiss and then its own action. No
 * state is kept here, so which callbacks run depends only on the entry tapped.
 */
package com.norneren.chat.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norneren.chat.ui.theme.onSurface
import com.norneren.chat.ui.theme.pageBg

/** Body of the animated plus action sheet; every entry dismisses the sheet before running its action. */
internal class BrandChromePlusActionSheetContent(
    internal val onDismiss: () -> Unit,
    internal val onScan: () -> Unit,
    internal val onEnterId: () -> Unit,
    internal val onNewChat: () -> Unit,
    internal val onNewGroup: () -> Unit,
    internal val onStatus: () -> Unit,
    internal val onFriends: () -> Unit
) {

    @Suppress("UNUSED_PARAMETER")
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // Modifier order matters: clip comes before background so the fill gets the 24dp rounded
        // top corners. The navigation bar padding is applied after the background, so the fill
        // reaches under the system bar while the content stays above it, with 12dp extra below.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
                .background(pageBg)
                .navigationBarsPadding()
                .padding(bottom = 12.dp)
        ) {
            // Drag handle
            Box(
                Modifier
                    .padding(top = 10.dp, bottom = 6.dp)
                    .align(Alignment.CenterHorizontally)
                    .width(40.dp)
                    .height(4.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(Color(0xFFD1D5DB))
            )
            Text(
                "Add",
                modifier = Modifier.padding(20.dp, 8.dp),
                color = onSurface,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
            // PlusCard takes its icon slot, title, subtitle and click handler by position, so
            // reordering the two strings would swap title and subtitle.
            PlusCard(
                { Icon(Icons.Default.Search, contentDescription = null) },
                "Scan QR",
                "Open the camera and scan a Lumen ID",
                {
                    // Dismissing first means the sheet's close is requested before the chosen
                    // action starts, the same order used by every entry below.
                    onDismiss()
                    onScan()
                }
            )
            PlusCard(
                { Icon(Icons.Default.Edit, contentDescription = null) },
                "Enter ID",
                "Type or paste a User ID to start a chat",
                {
                    onDismiss()
                    onEnterId()
                }
            )
            // This 6dp gap separates the two cards from the row entries.
            Spacer(Modifier.height(6.dp))
            // PlusRow takes the label first, then the icon and the click handler; "New group" and
            // "New status" share the same Add icon.
            PlusRow("New chat", Icons.AutoMirrored.Filled.Chat, {
                onDismiss()
                onNewChat()
            })
            PlusRow("New group", Icons.Default.Add, {
                onDismiss()
                onNewGroup()
            })
            PlusRow("New status", Icons.Default.Add, {
                onDismiss()
                onStatus()
            })
            PlusRow("Friends", Icons.Default.Person, {
                onDismiss()
                onFriends()
            })
        }
    }
}
