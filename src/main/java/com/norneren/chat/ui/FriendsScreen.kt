package com.norneren.chat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norneren.chat.data.FriendRequestRow
import com.norneren.chat.data.FriendRow
import com.norneren.chat.data.User
import com.norneren.chat.ui.components.UserAvatar
import com.norneren.chat.ui.theme.ChipBg
import com.norneren.chat.ui.theme.Emerald
import com.norneren.chat.ui.theme.OnSurface
import com.norneren.chat.ui.theme.PageBg
import com.norneren.chat.ui.theme.TextMuted

@Composable
fun FriendsScreen(
    friends: List<FriendRow>,
    requests: List<FriendRequestRow> = emptyList(),
    onOpen: (User) -> Unit = {},
    onAdd: () -> Unit = {},
    onAccept: (FriendRequestRow) -> Unit = {},
    onDecline: (FriendRequestRow) -> Unit = {},
    onVoice: (User) -> Unit = {},
    onVideo: (User) -> Unit = {},
    onInfo: (User) -> Unit = {},
    onBlock: (User) -> Unit = {},
    onReport: (User) -> Unit = {}
) {
    // The row whose action dialog is open; null means no dialog. Because it uses remember rather
    // than rememberSaveable, an open dialog is lost when the activity is recreated.
    var sheetFor by remember { mutableStateOf<FriendRow?>(null) }
    // Read once per composition and handed to every friend row.
    val haptic = LocalHapticFeedback.current
    Column(Modifier.fillMaxSize().background(PageBg)) {
        Row(
            Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "Friends",
                modifier = Modifier.weight(1f),
                color = OnSurface,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                "Add",
                modifier = Modifier.clickable { onAdd() },
                color = Emerald,
                fontWeight = FontWeight.SemiBold
            )
        }
        // Only incoming requests are shown, and any other entries in requests are ignored here.
        // The filter reruns on every recomposition.
        val incoming = requests.filter { it.incoming }
        if (incoming.isNotEmpty()) {
            Text(
                "Requests",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                color = TextMuted,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium
            )
            // These rows are composed eagerly rather than lazily, above the friends list, so a
            // long request list pushes the list down.
            for (r in incoming) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    UserAvatar(r.user.fullName, r.user.profilePhoto, 44.dp)
                    Column(Modifier.weight(1f).padding(start = 12.dp)) {
                        Text(r.user.fullName, fontWeight = FontWeight.SemiBold)
                        Text(r.user.publicId, color = TextMuted, fontSize = 12.sp)
                    }
                    // Padding is applied inside clickable, so the 12dp gap before Decline is part
                    // of Accept's touch area.
                    Text(
                        "Accept",
                        modifier = Modifier.clickable { onAccept(r) }.padding(end = 12.dp),
                        color = Emerald,
                        fontWeight = FontWeight.Medium
                    )
                    Text(
                        "Decline",
                        modifier = Modifier.clickable { onDecline(r) },
                        color = Color(0xFFDC2626)
                    )
                }
            }
        }
        // The empty text is driven by friends alone, so it still appears when incoming requests
        // are listed above it.
        if (friends.isEmpty()) {
            Text(
                "No friends yet. Add someone by User ID.",
                modifier = Modifier.padding(16.dp),
                color = TextMuted
            )
        } else {
            LazyColumn {
                // Keys must be unique within friends, because LazyColumn throws on duplicate keys.
                // Stable keys let items keep their state when the list is reordered.
                items(friends, key = { it.id }) { row ->
                    FriendRowItem(row, onOpen, haptic) { sheetFor = row }
                }
            }
        }
    }
    // The dialog sits outside the Column and is shown whenever sheetFor is set. It is bound to the
    // row snapshot captured when it opened, so a later change to friends does not update it.
    sheetFor?.let { s ->
        AlertDialog(
            onDismissRequest = { sheetFor = null },
            confirmButton = {
                TextButton(onClick = { sheetFor = null }) { Text("Close") }
            },
            text = {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // Only the dialog avatar gets the online flag, and the request rows pass none.
                    UserAvatar(s.user.fullName, s.user.profilePhoto, 88.dp, s.user.isOnline)
                    Spacer(Modifier.height(8.dp))
                    Text(s.user.fullName, color = OnSurface, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                    Text(s.user.publicId, color = TextMuted, fontSize = 13.sp)
                    // The online label is omitted entirely when offline, so there is no offline
                    // text.
                    if (s.user.isOnline) Text("online", color = Emerald, fontSize = 13.sp)
                    Spacer(Modifier.height(16.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(28.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            modifier = Modifier.clickable { sheetFor = null; onOpen(s.user) }
                        ) {
                            Icon(
                                Icons.Filled.ChatBubble,
                                contentDescription = "Message",
                                tint = Emerald,
                                modifier = Modifier.clip(RoundedCornerShape(50))
                                    .background(ChipBg).padding(12.dp)
                            )
                            Text("Message", color = Emerald, fontSize = 12.sp)
                        }
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            modifier = Modifier.clickable { sheetFor = null; onVoice(s.user) }
                        ) {
                            Icon(
                                Icons.Filled.Call,
                                contentDescription = "Voice",
                                tint = Emerald,
                                modifier = Modifier.clip(RoundedCornerShape(50))
                                    .background(ChipBg).padding(12.dp)
                            )
                            Text("Voice", color = Emerald, fontSize = 12.sp)
                        }
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            modifier = Modifier.clickable { sheetFor = null; onVideo(s.user) }
                        ) {
                            Icon(
                                Icons.Filled.Videocam,
                                contentDescription = "Video",
                                tint = Emerald,
                                modifier = Modifier.clip(RoundedCornerShape(50))
                                    .background(ChipBg).padding(12.dp)
                            )
                            Text("Video", color = Emerald, fontSize = 12.sp)
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    TextButton(
                        onClick = { sheetFor = null; onInfo(s.user) },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Profile") }
                    TextButton(
                        onClick = { sheetFor = null; onBlock(s.user) },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Block") }
                    TextButton(
                        onClick = { sheetFor = null; onReport(s.user) },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Report") }
                }
            }
        )
    }
}
