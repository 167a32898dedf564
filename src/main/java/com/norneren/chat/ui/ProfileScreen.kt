/*
 * Draws the profile and settings tab: a fixed top bar with search, QR and edit actions sits above
 * a scrolling column holding the user header, the ID card, saved accounts, menu rows and a logout
 * button. The screen does no navigation itself. Each row either reports a ProfileSection through
 * onOpen or calls one of the dedicated callbacks, and the caller decides what to show. The only
 * local state is the logout dialog flag, so onLogout runs only after the user confirms. shareApp
 * builds the invite text from the user's public ID and hands it to the system share sheet.
 */
package com.norneren.chat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ColorLens
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norneren.chat.R
import com.norneren.chat.data.User
import com.norneren.chat.ui.components.UserAvatar
import com.norneren.chat.ui.components.quietClick
import com.norneren.chat.ui.theme.emerald

/**
 * Every parameter after onLogout has a default, so a caller can pass just user and onLogout.
 * onShowId defaults to opening ProfileSection.Qr through onOpen, because Kotlin lets a default
 * refer to an earlier parameter. A caller who supplies its own onShowId changes both the top QR
 * button and the ID card, since both call it. A null user still renders, with placeholders in
 * place of the profile fields.
 */
@Composable
fun ProfileScreen(user: User?, onLogout: () -> Unit, onOpen: (ProfileSection) -> Unit = {}, onShowId: () -> Unit = { onOpen(ProfileSection.Qr) }, accounts: List<com.norneren.chat.data.User> = emptyList(), onPickUser: (com.norneren.chat.data.User) -> Unit = {}, onAddAccount: (com.norneren.chat.data.User) -> Unit = {}, onClose: () -> Unit = {}, onOpenAdmin: () -> Unit = {}) {
    // Read here because LocalContext is only available during composition, while shareApp runs
    // later inside a click lambda and needs the context then.
    val context = androidx.compose.ui.platform.LocalContext.current
    ProvideNorneRenFont {
        Column(modifier = Modifier.fillMaxSize().background(com.norneren.chat.ui.theme.pageBg)) {
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { onOpen(ProfileSection.Search) }) { Icon(Icons.Default.Search, contentDescription = stringResource(R.string.search), tint = com.norneren.chat.ui.theme.onSurface) }
            // The weight lets the title take all spare width, which pushes the QR and edit buttons
            // to the right edge.
            Text("You", fontSize = 20.sp, fontWeight = FontWeight.SemiBold, color = com.norneren.chat.ui.theme.onSurface, modifier = Modifier.weight(1f))
            IconButton(onClick = onShowId) { Icon(Icons.Default.QrCode, contentDescription = stringResource(R.string.qr_scan_my_code), tint = com.norneren.chat.ui.theme.onSurface) }
            IconButton(onClick = { onOpen(ProfileSection.Edit) }) { Icon(Icons.Default.Edit, contentDescription = stringResource(R.string.edit_profile), tint = com.norneren.chat.ui.theme.onSurface) }
        }
        // This column sits below the top bar and takes the remaining height, so only its content
        // scrolls while the bar stays pinned.
        Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Row(modifier = Modifier.fillMaxWidth().quietClick { onOpen(ProfileSection.Edit) }.padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // A null user gives the avatar "?" as its name and a null photo.
            UserAvatar(user?.fullName ?: "?", user?.profilePhoto, size = 64.dp)
            Column(modifier = Modifier.padding(start = 16.dp).weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(user?.fullName ?: "Unknown", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = com.norneren.chat.ui.theme.onSurface)
                    // The badge appears only when role is exactly "ADMIN" (case-sensitive). The
                    // same test gates the Admin Panel row further down.
                    if (user?.role == "ADMIN") Icon(Icons.Default.Check, contentDescription = null, tint = emerald, modifier = Modifier.padding(start = 4.dp).size(16.dp))
                }
                // Shows "@—" when there is no user or no username.
                Text("@${user?.username ?: "—"}", color = com.norneren.chat.ui.theme.textMuted, fontSize = 14.sp)
                // The about line is drawn only when it is non-null and not blank, and it is cut to
                // one line.
                user?.about?.takeIf { it.isNotBlank() }?.let { Text(it, color = com.norneren.chat.ui.theme.textMuted, fontSize = 13.sp, maxLines = 1, modifier = Modifier.padding(top = 2.dp)) }
            }
        }
        BoxDivider()
        // Modifier order matters here. The outer padding forms a margin outside the card, then
        // clip and background shape the tinted card, then the click handler covers that rounded
        // area. The inner padding lies inside the clickable card. For example, the 42 dp badge
        // plus 10 dp inner padding top and bottom gives a tappable card about 62 dp tall,
        // excluding the outer 10 dp margins.
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp).clip(RoundedCornerShape(12.dp)).background(Color(0xFFE8F5E9)).quietClick { onShowId() }.padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.size(42.dp).clip(CircleShape).background(emerald), contentAlignment = Alignment.Center) { Icon(Icons.Default.QrCode2, contentDescription = null, tint = Color.White, modifier = Modifier.size(22.dp)) }
            Column(modifier = Modifier.padding(start = 12.dp).weight(1f)) {
                Text("My Sri Hari ID", color = com.norneren.chat.ui.theme.onSurface, fontWeight = FontWeight.SemiBold)
                // A monospace font keeps the characters of the ID evenly spaced. The value falls
                // back to "—" when there is no user or no ID.
                Text(user?.publicId ?: "—", color = emerald, fontSize = 13.sp, fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace)
            }
            Icon(Icons.Default.Share, contentDescription = null, tint = emerald, modifier = Modifier.size(18.dp))
        }
        // Saved accounts: tap one to switch to it; "Add account" signs in another one.
        accounts.forEach { u -> MenuRow(Icons.Default.AccountCircle, u.fullName, "@${u.username} · Switch account") { onPickUser(u) } }
        // Shown only when someone is signed in. The current user is handed to onAddAccount.
        user?.let { me -> MenuRow(Icons.Default.PersonAdd, "Add account", "Sign in to another account") { onAddAccount(me) } }
        if (user?.role == "ADMIN") {
            // Admin is not a ProfileSection, so this row calls its own callback directly instead
            // of going through onOpen.
            MenuRow(Icons.Default.VerifiedUser, "Admin Panel", "Manage users, referrals, analytics, config", onOpenAdmin)
        }
        MenuRow(Icons.Default.CardGiftcard, "Referral Center", "Invite friends", onClick = { onOpen(ProfileSection.Referrals) })
        MenuRow(Icons.Default.Star, "Starred messages", null, onClick = { onOpen(ProfileSection.Starred) })
        MenuRow(Icons.Default.Devices, "Linked devices", "Phone, tablet, computer", onClick = { onOpen(ProfileSection.Devices) })
        // The subtitle shows the VERSION_NAME compiled into BuildConfig, not a value fetched at
        // runtime.
        MenuRow(Icons.Default.Download, "Check for updates", "Version ${com.norneren.chat.BuildConfig.VERSION_NAME}", onClick = { onOpen(ProfileSection.Updates) })
        // Unlike the other rows, this one does not go through the caller. It opens the share sheet
        // directly, using the context captured above.
        MenuRow(Icons.Default.Share, "Share Sri Hari Chat", "Invite with the latest Android download") { shareApp(context, user) }
        // The shared settings label is upper-cased at runtime to act as a section header above the
        // settings rows.
        Text(NorneRenStrings.settings.uppercase(), color = Color(0xFF9CA3AF), fontSize = 11.sp, fontWeight = FontWeight.Medium, letterSpacing = 0.6.sp, modifier = Modifier.padding(start = 16.dp, top = 16.dp, bottom = 4.dp))
        MenuRow(Icons.Default.Person, "Account", "Security, delete account") { onOpen(ProfileSection.Account) }
        MenuRow(Icons.Default.Lock, "Privacy", "Last seen, profile photo") { onOpen(ProfileSection.Privacy) }
        MenuRow(Icons.Default.ChatBubble, NorneRenStrings.chats, "Theme, wallpaper, chat history") { onOpen(ProfileSection.Chats) }
        MenuRow(Icons.Default.ColorLens, "Appearance", "Theme, font size") { onOpen(ProfileSection.Appearance) }
        MenuRow(Icons.Default.Language, "Languages", "English, हिन्दी, मराठी") { onOpen(ProfileSection.Language) }
        MenuRow(Icons.Default.Storage, "Storage and data", "Media quality, auto-download") { onOpen(ProfileSection.Storage) }
        MenuRow(Icons.Default.Notifications, "Notifications", "Messages, groups, calls") { onOpen(ProfileSection.Notifications) }
        MenuRow(Icons.Default.Block, "Blocked", "Blocked contacts") { onOpen(ProfileSection.Blocked) }
        MenuRow(Icons.Default.Lock, "Security & Encryption", "E2EE, compliance") { onOpen(ProfileSection.Security) }
        // Whether the logout confirmation dialog is shown
        val open = remember { mutableStateOf(false) }
        // The flag is held with remember, so it starts closed and is reset if this composition is
        // recreated.
        Spacer(Modifier.height(12.dp))
        Button(onClick = { open.value = true }, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFDC2626))) { Text("Log out") }
        Spacer(Modifier.height(24.dp))
            // The dialog can be declared inside the scrolling column because AlertDialog draws in
            // its own window, not at this position in the layout.
            if (open.value) {
                // Dismissing by tapping outside the dialog or pressing back only clears the flag
                // and leaves the session untouched.
                AlertDialog(
                    onDismissRequest = { open.value = false },
                    confirmButton = {
                        TextButton(onClick = { open.value = false; onLogout() }) {
                            // The confirm handler clears the flag before calling onLogout, so the
                            // dialog is already closed by the time the caller reacts to the
                            // logout.
                            Text("Log out", fontWeight = FontWeight.SemiBold)
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = { open.value = false }) {
                            Text("Cancel")
                        }
                    },
                    title = { Text("Log out?") },
                    text = { Text("You'll need to log in again to continue.") }
                )
            }
        }
        }
    }
}

/** Shares the app's invite text with my ID (the Profile row, the QR page). */
internal fun shareApp(context: android.content.Context, user: User?) {
    // One fixed download location goes into every invite, whichever account shares it.
    val latestApk = "https://chat.example/downloads/chat-latest.apk"
    // Falls back when no user is signed in, so the text can still be built.
    val shareId = user?.publicId ?: ""
    // The same ID appears twice: once as the shown referral ID and once as the ref query parameter
    // on the web link.
    val shareText = "Try Sri Hari Chat — private messaging with calls, status and encrypted chats.\n\nMy Sri Hari & Referral ID: $shareId\n\nDownload the latest Android app:\n$latestApk\n\nUse on web:\nhttps://chat.example/?ref=$shareId"
    // ACTION_SEND with type text/plain offers the message to any app that accepts plain text. The
    // subject extra is used by apps that support one, such as mail clients.
    val send = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(android.content.Intent.EXTRA_SUBJECT, "Sri Hari Chat")
        putExtra(android.content.Intent.EXTRA_TEXT, shareText)
    }
    // Wrapping the intent in createChooser shows the picker on every share instead of reusing a
    // remembered default app.
    context.startActivity(android.content.Intent.createChooser(send, "Share Sri Hari Chat"))
}
