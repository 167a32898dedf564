/*
 * Builds the profile section pages. sectionTitle maps a section to its title-bar text, and
 * ProfileSectionPage frames the page and hands the body to ProfileSubPageContent once the user is
 * known. Each content composable keeps its own remembered state and runs network work in
 * coroutines on rememberCoroutineScope. Flags such as saving, generating, picking and busy are set
 * before the work is launched, and they disable their buttons until the helper clears them. List
 * pages load once on entry through LaunchedEffect(Unit).
 */
package com.norneren.chat.ui

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norneren.chat.data.Api
import com.norneren.chat.data.DeviceSession
import com.norneren.chat.data.ReferralCode
import com.norneren.chat.data.StarredMessage
import com.norneren.chat.data.User
import com.norneren.chat.ui.components.FormField
import com.norneren.chat.ui.components.UserAvatar
import com.norneren.chat.ui.components.timeAgo
import com.norneren.chat.ui.theme.emerald
import com.norneren.chat.ui.theme.onSurface
import com.norneren.chat.ui.theme.pageBg
import com.norneren.chat.ui.theme.textMuted
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The title bar text of a profile section page. */
fun sectionTitle(s: ProfileSection): String = when (s) {
    // This when has no else branch, so it must cover every ProfileSection value. A new section
    // will not compile until it gets a title here.
    ProfileSection.Overview -> "You"
    ProfileSection.Edit -> "Edit profile"
    ProfileSection.Qr -> "My QR code"
    ProfileSection.Referrals -> "Referral Center"
    ProfileSection.Starred -> "Starred messages"
    ProfileSection.Devices -> "Linked devices"
    ProfileSection.Account -> "Account"
    ProfileSection.Privacy -> "Privacy"
    ProfileSection.Chats -> NorneRenStrings.chats
    ProfileSection.Appearance -> "Appearance"
    ProfileSection.Language -> "Languages"
    ProfileSection.Storage -> "Storage and data"
    ProfileSection.Notifications -> "Notifications"
    ProfileSection.Blocked -> "Blocked"
    ProfileSection.Security -> "Security & Encryption"
    ProfileSection.Search -> NorneRenStrings.settings
    ProfileSection.Updates -> "Check for updates"
}

/**
 * The page of one profile section (ShellState.profileSection): a title bar with Back, then the
 * section's content. Nothing shows without a section; a spinner until the user is known.
 */
@Composable
fun ProfileSectionPage(
    section: ProfileSection?,
    myUser: User?,
    api: Api,
    onBack: () -> Unit,
    onOpenRoom: (String, String) -> Unit,
    onLogout: () -> Unit,
    onUserUpdated: (User) -> Unit,
    onOpenSection: (ProfileSection) -> Unit,
) {
    // Returning before BackHandler means no back callback is registered without a section, so
    // system Back goes to whatever handler lies below.
    if (section == null) return
    // While this page is composed, the system Back gesture calls onBack, just like the arrow
    // button does.
    BackHandler(onBack = onBack)
    Column(Modifier.fillMaxSize().background(pageBg)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = onSurface) }
            Text(sectionTitle(section), fontSize = 20.sp, fontWeight = FontWeight.SemiBold, color = onSurface)
        }
        // Only the title bar and a spinner show until myUser arrives. The early return keeps the
        // section content, and the state it remembers, out of composition until then, so that
        // state starts from the loaded user.
        if (myUser == null) {
            CircularProgressIndicator(Modifier.padding(24.dp).align(Alignment.CenterHorizontally), color = emerald)
            return@Column
        }
        // This uses verticalScroll rather than a lazy list, so every row a section emits is
        // composed at once.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            ProfileSubPageContent(section, myUser, api, onBack, onUserUpdated, onOpenRoom, onLogout, onOpenSection)
        }
    }
}

/**
 * The label is uppercased for display, so "My codes" shows as "MY CODES".
 */
@Composable
internal fun PageLabel(text: String) =
    Text(text.uppercase(), color = textMuted, fontSize = 12.sp, fontWeight = FontWeight.Medium, modifier = Modifier.padding(start = 16.dp, top = 16.dp, bottom = 4.dp))

@Composable
internal fun PageNote(text: String) = Text(text, color = textMuted, fontSize = 14.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))

@Composable
internal fun PageSpinner() = CircularProgressIndicator(Modifier.padding(16.dp).size(24.dp), color = emerald, strokeWidth = 2.dp)

/**
 * The form fields are seeded from user by remember with no key. If a new user object arrives while
 * the page is open, the fields keep their current text.
 */
@Composable
fun EditProfileContent(user: User, api: Api, onBack: () -> Unit, onUserUpdated: (User) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val fullName = remember { mutableStateOf(user.fullName) }
    val about = remember { mutableStateOf(user.about) }
    val publicId = remember { mutableStateOf(user.publicId) }
    val username = remember { mutableStateOf(user.username) }
    val photo = remember { mutableStateOf(user.profilePhoto.orEmpty()) }
    val saving = remember { mutableStateOf(false) }
    val picking = remember { mutableStateOf(false) }
    // A null uri means the pick was cancelled, so picking is simply cleared. Otherwise picking
    // stays true until pickPhoto returns, which keeps Change photo disabled through the upload.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) picking.value = false
        else scope.launch { pickPhoto(ctx, uri, onUserUpdated, api, photo); picking.value = false }
    }
    Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        UserAvatar(fullName.value, photo.value.ifBlank { null }, 96.dp)
        // The action object is built and invoked at once. The button is disabled while picking is
        // true.
        TextButton(onClick = { ChangePhotoAction(scope, api, launcher, picking, ctx)() }, enabled = !picking.value) {
            Text(if (picking.value) "Uploading…" else "Change photo", color = emerald)
        }
        FormField(fullName.value, { fullName.value = it }, "Name", Modifier.fillMaxWidth())
        FormField(about.value, { about.value = it }, "About", Modifier.fillMaxWidth())
        FormField(publicId.value, { publicId.value = it }, "Sri Hari ID", Modifier.fillMaxWidth())
        FormField(username.value, { username.value = it }, "Username", Modifier.fillMaxWidth())
        // saving is set before the coroutine starts, so a quick second tap finds Save already
        // disabled. saveProfile receives the states themselves, not their current values. A name
        // of only spaces also keeps Save disabled.
        Button(
            onClick = {
                saving.value = true
                scope.launch { saveProfile(api, fullName, about, publicId, username, saving, onUserUpdated, ctx, onBack) }
            },
            enabled = !saving.value && fullName.value.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (saving.value) "Saving…" else "Save") }
    }
}

@Composable
fun QrContent(user: User) {
    val ctx = LocalContext.current
    // Keyed by publicId, the QR bitmap is regenerated only when the id changes. If qrImageBitmap
    // yields null, neither the image nor the Save button appears.
    val bmp = remember(user.publicId) { qrImageBitmap(user.publicId) }
    Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        bmp?.let { Image(it, "My QR code", Modifier.size(240.dp)) }
        Spacer(Modifier.height(12.dp))
        Text(user.fullName, color = onSurface, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        Text(user.publicId, color = emerald, fontFamily = FontFamily.Monospace)
        PageNote("Friends can scan this code to add you.")
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            bmp?.let { OutlinedButton({ saveQr(ctx, it.asAndroidBitmap(), user.publicId) }) { Text("Save") } }
            OutlinedButton({ shareApp(ctx, user) }) { Text("Share") }
        }
    }
}

/** Saves my QR code into the gallery, as the media viewer saves a picture. */
private fun saveQr(ctx: Context, bmp: Bitmap, publicId: String) = try {
    // From Android Q on, the picture goes to the primary external volume under
    // Pictures/KestrelChat. Older releases use EXTERNAL_CONTENT_URI with no relative path, since
    // RELATIVE_PATH exists only from Q.
    val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    val values = ContentValues().apply {
        // For publicId "abc" the file is named "qr-abc.png".
        put(MediaStore.MediaColumns.DISPLAY_NAME, "qr-$publicId.png")
        put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/KestrelChat")
    }
    // A null insert result is turned into an exception, and so is a null output stream through !!.
    // Either one ends in the catch block and shows the failure toast.
    val uri = ctx.contentResolver.insert(collection, values) ?: error("the gallery refused the picture")
    // PNG is lossless, so Android ignores the quality value of 100 for this format.
    ctx.contentResolver.openOutputStream(uri)!!.use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    InfoToast(ctx, "QR saved to gallery")
} catch (e: Exception) {
    showQrSaveFailureToast(ctx, e)
}

@Composable
fun ReferralsContent(api: Api, user: User) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val codes = remember { mutableStateOf(listOf<ReferralCode>()) }
    val invitedBy = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(true) }
    val generating = remember { mutableStateOf(false) }
    // The effect runs once on entry. reloadReferrals returns right away after launching its own
    // coroutine on scope, and it sets loading true and then false around the fetch.
    LaunchedEffect(Unit) { reloadReferrals(scope, loading, api, codes, invitedBy, ctx) }
    PageNote("Your referral ID: ${user.publicId}")
    if (invitedBy.value.isNotBlank()) PageNote("Invited by ${invitedBy.value}")
    // generating is set before launch and disables the button until generateReferralCode clears
    // it. That helper also receives scope and the list states.
    Button(
        onClick = {
            generating.value = true
            scope.launch { generateReferralCode(api, generating, ctx, scope, loading, codes, invitedBy) }
        },
        enabled = !generating.value,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
    ) { Text("Generate code") }
    PageLabel("My codes")
    // The spinner shows only while loading with no codes yet. During a reload the old codes stay
    // listed, and "No codes yet" shows only once loading is false.
    if (loading.value && codes.value.isEmpty()) PageSpinner()
    else if (codes.value.isEmpty()) PageNote("No codes yet")
    codes.value.forEach { c ->
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(c.code, color = onSurface, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.SemiBold)
                Text(c.usedBy?.let { "Used by $it" } ?: "Not used yet", color = textMuted, fontSize = 13.sp)
            }
            // Only unused codes get a share button. For code X1 the shared text ends with
            // "referral code X1".
            if (c.usedBy == null) IconButton(onClick = {
                val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, "Join me on Sri Hari Chat with referral code ${c.code}")
                ctx.startActivity(Intent.createChooser(send, "Share code"))
            }) { Icon(Icons.Default.Share, "Share ${c.code}", tint = emerald) }
        }
        BoxDivider()
    }
}

@Composable
fun StarredContent(api: Api, onOpenChat: (String, String) -> Unit) {
    val ctx = LocalContext.current
    val items = remember { mutableStateOf<List<StarredMessage>?>(null) }
    // fetchStarredMessages runs on the IO dispatcher, and its Result is handled back on the
    // effect's context. items stays null, which shows the spinner, until either branch sets it.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) { fetchStarredMessages(api) }
            .onSuccess { items.value = it }
            .onFailure { items.value = emptyList(); InfoToast(ctx, it.message ?: "Could not load") }
    }
    val list = items.value
    if (list == null) PageSpinner() else if (list.isEmpty()) PageNote("No starred messages")
    list?.forEach { m ->
        Column(Modifier.fillMaxWidth().clickable { onOpenChat(m.conversationId, m.id) }.padding(horizontal = 16.dp, vertical = 12.dp)) {
            Text(m.senderName, color = emerald, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Text(m.content, color = onSurface, fontSize = 15.sp, maxLines = 3)
            Text(timeAgo(m.createdAt), color = textMuted, fontSize = 11.sp)
        }
        BoxDivider()
    }
}

@Composable
fun DevicesContent(api: Api, user: User) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val devices = remember { mutableStateOf(listOf<DeviceSession>()) }
    val loading = remember { mutableStateOf(true) }
    // busy holds the id of the session being logged out, or "all" during the bulk logout. While it
    // is non-null, every Log out button and the bulk button are disabled, so only one logout runs
    // at a time.
    val busy = remember { mutableStateOf<String?>(null) }
    val linkCode = remember { mutableStateOf<String?>(null) }
    val linkBmp = remember { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(Unit) { reloadDevices(scope, loading, api, devices, ctx) }
    Button(onClick = { scope.launch { loadLinkCode(api, linkCode, linkBmp, ctx) } }, modifier = Modifier.fillMaxWidth().padding(16.dp)) {
        Text("Link a device")
    }
    // The link block appears only after loadLinkCode sets a code, and the QR image shows only if
    // linkBmp is also set.
    linkCode.value?.let { code ->
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            linkBmp.value?.let { Image(it.asImageBitmap(), "Link QR code", Modifier.size(220.dp)) }
            Text(code, color = onSurface, fontSize = 22.sp, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold)
            PageNote("On the new device choose \"Link this device\" and scan the code, signed in as ${user.fullName}.")
        }
    }
    PageLabel("Active sessions")
    // A spinner shows only while loading with an empty list. This page has no empty-state note.
    if (loading.value && devices.value.isEmpty()) PageSpinner()
    devices.value.forEach { d ->
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Devices, null, tint = emerald)
            Column(Modifier.weight(1f).padding(start = 16.dp)) {
                // The current session is marked, so "Phone" becomes "Phone · This device".
                Text(d.device + if (d.current) " · This device" else "", color = onSurface)
                Text(listOf(d.ip, timeAgo(d.lastUsed)).filter { it.isNotBlank() }.joinToString(" · "), color = textMuted, fontSize = 13.sp)
            }
            // The current session gets no Log out button here.
            if (!d.current) {
                // Only the row whose id equals busy shows a spinner in place of its button.
                if (devicesBusy(busy) == d.id) PageSpinner()
                else TextButton(onClick = {
                    setDevicesBusy(busy, d.id)
                    scope.launch { logoutSession(api, d, busy, ctx, scope, loading, devices) }
                }, enabled = busy.value == null) { Text("Log out", color = androidx.compose.ui.graphics.Color(0xFFDC2626)) }
            }
        }
        BoxDivider()
    }
    // The bulk button counts only non-current sessions. With three sessions, one of them current,
    // others is 2, and the button is hidden when others is 0.
    val others = devices.value.count { !it.current }
    if (others > 0) OutlinedButton(
        onClick = {
            setDevicesBusy(busy, "all")
            scope.launch { logoutOtherSessions(api, busy, ctx, scope, loading, devices) }
        },
        enabled = busy.value == null,
        modifier = Modifier.fillMaxWidth().padding(16.dp),
    ) { LogoutOthersButtonContent(others, busy) }
}

/**
 * Input is masked and single-line, and it asks for a password keyboard.
 */
@Composable
private fun PasswordField(state: MutableState<String>, label: String) = OutlinedTextField(
    state.value, { state.value = it }, label = { Text(label) }, singleLine = true,
    visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
)

@Composable
fun AccountContent(api: Api, user: User, onLogout: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val pwOpen = remember { mutableStateOf(false) }
    val currentPw = remember { mutableStateOf("") }
    val newPw = remember { mutableStateOf("") }
    val logoutOpen = remember { mutableStateOf(false) }
    // The choice starts at 30 days on each visit; it is not read back from the server. Because
    // destructApplied starts false, Apply is enabled on entry.
    val destructDays = remember { mutableStateOf(30) }
    val destructApplied = remember { mutableStateOf(false) }
    MenuRow(Icons.Default.Key, "Change password", "Your encrypted-chat key backups move to the new password") { pwOpen.value = true }
    BoxDivider()
    MenuRow(Icons.AutoMirrored.Filled.Logout, "Log out", "@${user.username}") { logoutOpen.value = true }
    BoxDivider()
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Delete my account if I'm away for", color = onSurface)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf(30, 90, 365).forEach { d ->
                FilterChip(destructDays.value == d, { destructDays.value = d; destructApplied.value = false }, { Text("$d days") })
            }
        }
        // The action object is built and invoked on each tap.
        Button({ ApplySelfDestructAction(scope, api, destructDays, destructApplied, ctx)() }, enabled = !destructApplied.value) { Text("Apply") }
    }
    // currentPw and newPw are remembered in AccountContent, not in the dialog, so text typed
    // earlier is still there when the dialog reopens unless something clears it.
    if (pwOpen.value) AlertDialog(
        onDismissRequest = { pwOpen.value = false },
        confirmButton = { ChangePasswordConfirmButton(scope, user, ctx, api, newPw, currentPw, pwOpen).Content() },
        dismissButton = { TextButton(onClick = { pwOpen.value = false }) { Text("Cancel") } },
        title = { Text("Change password") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                PasswordField(currentPw, "Current password")
                PasswordField(newPw, "New password (6+ characters)")
            }
        },
    )
    // Confirming closes the dialog first and then calls onLogout.
    if (logoutOpen.value) AlertDialog(
        onDismissRequest = { logoutOpen.value = false },
        confirmButton = { TextButton(onClick = { logoutOpen.value = false; onLogout() }) { Text("Log out") } },
        dismissButton = { TextButton(onClick = { logoutOpen.value = false }) { Text("Cancel") } },
        title = { Text("Log out?") },
    )
}
