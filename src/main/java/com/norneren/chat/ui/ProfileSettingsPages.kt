/*
 * Builds the settings pages that open from the profile screen: privacy, chats, appearance,
 * language, storage, notifications, blocked contacts, security and settings search. Each page
 * keeps its choices in remembered Compose state. Settings stored on the device go through the
 * "tring" preferences file, and server data is loaded in a LaunchedEffect on Dispatchers.IO. The
 * heavier work (saving, backup, restore, unblocking, clearing) is handed to helper functions, and
 * each page passes them its states, scope and context, so a helper's parameter order must match
 * what the page sends.
 */
package com.norneren.chat.ui

import android.app.Activity
import android.content.Context
import android.media.RingtoneManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.Backup
import androidx.compose.material.icons.filled.ClearAll
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.HighQuality
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norneren.chat.data.E2ee
import com.norneren.chat.data.Notif
import com.norneren.chat.data.User
import com.norneren.chat.data.Api
import com.norneren.chat.ui.components.SearchField
import com.norneren.chat.ui.components.UserAvatar
import com.norneren.chat.ui.components.timeAgo
import com.norneren.chat.ui.theme.AppTheme
import com.norneren.chat.ui.theme.emerald
import com.norneren.chat.ui.theme.onSurface
import com.norneren.chat.ui.theme.textMuted
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.security.MessageDigest

/**
 * The single preferences file shared by the chats, storage and notifications pages. A key read on
 * one page and written by another always refers to the same stored value.
 */
private fun tringPrefs(ctx: Context) = ctx.getSharedPreferences("tring", Context.MODE_PRIVATE)

@Composable
private fun RadioRow(label: String, selected: Boolean, onClick: () -> Unit) =
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The row and the radio button share the same onClick, so tapping either the label or the
        // button selects the option.
        RadioButton(selected, onClick)
        Text(label, color = onSurface)
    }

@Composable
private fun SwitchRow(title: String, state: MutableState<Boolean>, onChange: (Boolean) -> Unit = {}) =
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = onSurface, modifier = Modifier.weight(1f))
        // The state changes before onChange runs, so a callback that persists the value (such as
        // the notification switches) gets the new value, and the UI does not wait for the write to
        // finish.
        Switch(state.value, { state.value = it; onChange(it) })
    }

/**
 * The left value is the code kept in state and compared on load; the right value is only the label
 * shown to the user.
 */
private val whoOptions = listOf("EVERYONE" to "Everyone", "FRIENDS" to "Friends", "NOBODY" to "Nobody")

@Composable
private fun WhoRow(title: String, state: MutableState<String>) = Column(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
    Text(title, color = onSurface)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A chip is selected only when the state equals its code exactly. A loaded value outside
        // these three codes leaves every chip unselected.
        whoOptions.forEach { (code, label) -> FilterChip(state.value == code, { state.value = code }, { Text(label) }) }
    }
}

@Composable
fun PrivacyContent(api: Api, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // These defaults show only until the load finishes, and then they are overwritten.
    val friendReq = remember { mutableStateOf("EVERYONE") }
    val call = remember { mutableStateOf("FRIENDS") }
    val photo = remember { mutableStateOf("EVERYONE") }
    val status = remember { mutableStateOf("FRIENDS") }
    val lastSeen = remember { mutableStateOf(true) }
    val online = remember { mutableStateOf(true) }
    val receipts = remember { mutableStateOf(true) }
    val silence = remember { mutableStateOf(false) }
    val exceptIds = remember { mutableStateOf(setOf<String>()) }
    // Starts as true so Save stays disabled until the first load ends, which stops the defaults
    // from being saved by accident.
    val saving = remember { mutableStateOf(true) }
    LaunchedEffect(Unit) {
        // The load runs on IO, but the onSuccess and onFailure blocks run back on the effect's
        // dispatcher, so the state writes happen there.
        withContext(Dispatchers.IO) { loadUserSettings(api) }.onSuccess { s ->
            friendReq.value = s.whoCanFriendRequest; call.value = s.whoCanCall
            photo.value = s.whoCanSeePhoto; status.value = s.whoCanSeeStatus
            lastSeen.value = s.lastSeenVisible; online.value = s.onlineStatusVisible
            receipts.value = s.readReceipts; silence.value = s.silenceUnknownCallers
            // No row on this page edits the exception list. It is loaded here only so that
            // savePrivacySettings receives it along with the other values.
            exceptIds.value = s.statusExceptIds.toSet()
        }.onFailure { InfoToast(ctx, it.message ?: "Could not load settings") }
        // This runs after either branch, so Save becomes enabled whether or not the load
        // succeeded.
        saving.value = false
    }
    PageLabel("Who can")
    WhoRow("Send me friend requests", friendReq)
    WhoRow("Call me", call)
    WhoRow("See my profile photo", photo)
    WhoRow("See my status", status)
    PageLabel("Visibility")
    SwitchRow("Last seen", lastSeen)
    SwitchRow("Online status", online)
    SwitchRow("Read receipts", receipts)
    SwitchRow("Silence unknown callers", silence)
    // saving is set to true before the coroutine starts, so the button disables right away and a
    // second tap cannot start a second save.
    Button(
        onClick = {
            saving.value = true
            scope.launch { savePrivacySettings(api, friendReq, call, photo, status, lastSeen, online, receipts, silence, exceptIds, saving, ctx, onBack) }
        },
        enabled = !saving.value,
        modifier = Modifier.fillMaxWidth().padding(16.dp),
    ) { Text("Save") }
}

@Composable
fun ChatsContent(api: Api) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val prefs = remember { tringPrefs(ctx) }
    // Read once when the page is first composed. After that, only the state passed to
    // chatsBackupAction changes what the row shows.
    val lastBackup = remember { mutableStateOf(prefs.getString("last_backup", null)) }
    // Holds the JSON between the start of a backup or export and the result of the file-create
    // picker.
    val pendingExport = remember { mutableStateOf<String?>(null) }
    val confirm = remember { mutableStateOf<String?>(null) }
    // Writes the pending backup/export JSON into the file the user created.
    val saveLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        val json = pendingExport.value
        // Cleared before the write, so a cancelled picker (null uri) discards the JSON and a later
        // result cannot write stale data.
        pendingExport.value = null
        // A null stream from openOutputStream throws inside runCatching and ends in the failure
        // toast. use closes the stream whether the write succeeds or fails.
        if (uri != null && json != null) runCatching { ctx.contentResolver.openOutputStream(uri)!!.use { it.write(json.toByteArray()) } }
            .onSuccess { InfoToast(ctx, "Saved") }.onFailure { InfoToast(ctx, it.message ?: "Could not save") }
    }
    // The restore runs in the page's coroutine scope. Nothing happens when the user cancels and
    // uri is null.
    val restoreLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { restoreFromUri(ctx, uri, api) }
    }
    MenuRow(Icons.Default.Backup, "Back up chats", lastBackup.value?.let { "Last backup: $it" } ?: "Save all chats to a file") {
        scope.launch { chatsBackupAction(api, prefs, saveLauncher, lastBackup, pendingExport, ctx) }
    }
    MenuRow(Icons.Default.Restore, "Restore from file", "Bring back chats from a backup file") { restoreLauncher.launch(arrayOf("application/json", "*/*")) }
    MenuRow(Icons.Default.Download, "Export chats", "Save a copy of your chats") { scope.launch { chatsExportAction(api, saveLauncher, pendingExport, ctx) } }
    MenuRow(Icons.Default.Share, "Transfer chats", "Send your chats to another app or device") { scope.launch { chatsShareAction(api, ctx) } }
    PageLabel("Chat history")
    MenuRow(Icons.Default.Archive, "Archive all chats", null) { scope.launch { chatsArchiveAction(api, ctx) } }
    MenuRow(Icons.Default.ClearAll, "Clear all messages", null) { confirm.value = "Clear all messages" }
    MenuRow(Icons.Default.Delete, "Delete all chats", null) { confirm.value = "Delete all chats" }
    // confirm holds the action's label. The confirm button shows its first word, so "Clear all
    // messages" gives "Clear" and "Delete all chats" gives "Delete". Any label other than "Clear
    // all messages" runs deleteConversations.
    confirm.value?.let { what ->
        AlertDialog(
            onDismissRequest = { confirm.value = null },
            confirmButton = {
                TextButton(onClick = {
                    confirm.value = null
                    scope.launch { if (what == "Clear all messages") clearChatMessages(api, ctx) else deleteConversations(api, ctx) }
                }) { Text(what.substringBefore(' ')) }
            },
            dismissButton = { TextButton(onClick = { confirm.value = null }) { Text("Cancel") } },
            title = { Text("$what?") },
            text = { Text("This cannot be undone.") },
        )
    }
}

@Composable
fun AppearanceContent() {
    val ctx = LocalContext.current
    PageLabel("Theme")
    // The label itself is the mode value, so a row is selected only when AppTheme.mode equals
    // "Light", "Dark" or "System" exactly.
    listOf("Light", "Dark", "System").forEach { RadioRow(it, AppTheme.mode == it) { AppTheme.set(ctx, it) } }
    PageLabel("Font size")
    // The one-letter code is what NorneRenI18n gets and returns; the longer name is only shown.
    listOf("S" to "Small", "M" to "Medium", "L" to "Large").forEach { (code, label) ->
        RadioRow(label, NorneRenI18n.getFontSize() == code) { NorneRenI18n.setFontSize(ctx, code) }
    }
}

@Composable
fun LanguageContent() {
    val ctx = LocalContext.current
    // The language code is what gets stored; the label is shown in its own script.
    listOf("en" to "English", "hi" to "हिन्दी", "mr" to "मराठी").forEach { (code, label) ->
        RadioRow(label, NorneRenI18n.getLang() == code) { NorneRenI18n.setLang(ctx, code) }
    }
}

@Composable
fun StorageContent() {
    val ctx = LocalContext.current
    val prefs = remember { tringPrefs(ctx) }
    // getString can return null, so the elvis keeps the default. Each call makes a new state,
    // which is why every use is wrapped in remember.
    fun pref(key: String, default: String) = mutableStateOf(prefs.getString(key, default) ?: default)
    val quality = remember { pref("upload_quality", "Standard") }
    val photos = remember { pref("dl_photos", "Wi-Fi and cellular") }
    val audio = remember { pref("dl_audio", "Wi-Fi only") }
    val video = remember { pref("dl_video", "Wi-Fi only") }
    val docs = remember { pref("dl_docs", "Wi-Fi only") }
    // A pair of the setting's key and its allowed options. A non-null value shows the choice
    // dialog, and null hides it.
    val ask = remember { mutableStateOf<Pair<String, List<String>>?>(null) }
    // The three network options are shared by the photo, audio, video and document rows.
    val net = listOf("Wi-Fi and cellular", "Wi-Fi only", "Never")
    PageLabel("Media upload")
    MenuRow(Icons.Default.HighQuality, "Upload quality", quality.value) { ask.value = "quality" to listOf("Standard", "HD") }
    PageLabel("Media auto-download")
    MenuRow(Icons.Default.Download, "Photos", photos.value) { ask.value = "photos" to net }
    MenuRow(Icons.Default.Download, "Audio", audio.value) { ask.value = "audio" to net }
    MenuRow(Icons.Default.Download, "Videos", video.value) { ask.value = "video" to net }
    MenuRow(Icons.Default.Download, "Documents", docs.value) { ask.value = "docs" to net }
    // The dialog's only button closes it without a change. The options and what a pick does are
    // handled in StorageOptions, which receives prefs, all five states and ask.
    ask.value?.let { (key, options) ->
        AlertDialog(
            onDismissRequest = { ask.value = null },
            confirmButton = { TextButton(onClick = { ask.value = null }) { Text("Cancel") } },
            text = { StorageOptions(options, key, prefs, quality, photos, audio, video, docs, ask) },
        )
    }
}

@Composable
fun NotificationsContent(api: Api) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val prefs = remember { tringPrefs(ctx) }
    // These toggles are read from preferences once and then saved by each SwitchRow's onChange.
    val hasAlarm = remember { mutableStateOf(prefs.getBoolean("notif_alarm", false)) }
    val hasFlash = remember { mutableStateOf(prefs.getBoolean("notif_flash", false)) }
    val tone = remember { mutableStateOf(prefs.getString("notif_tone", null)) }
    val notifs = remember { mutableStateOf<List<Notif>?>(null) }
    // Only RESULT_OK updates the tone. When the picked-URI extra is missing, tone becomes null and
    // putString(null) removes the key, so the row shows "Default" again.
    val toneLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        if (r.resultCode == Activity.RESULT_OK) {
            tone.value = r.data?.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)?.toString()
            prefs.edit().putString("notif_tone", tone.value).apply()
        }
    }
    // notifs is null while loading. A failure sets an empty list, so the spinner stops and "No
    // notifications" shows.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) { loadNotifications(api) }
            .onSuccess { notifs.value = it }
            .onFailure { notifs.value = emptyList(); InfoToast(ctx, it.message ?: "Could not load notifications") }
    }
    // Builds a NotificationToneAction with the current states and calls it at once on every tap.
    MenuRow(Icons.Default.Notifications, "Notification tone", if (tone.value == null) "Default" else "Custom tone") {
        NotificationToneAction(scope, api, prefs, toneLauncher, hasAlarm, hasFlash, ctx)()
    }
    SwitchRow("Ring like an alarm", hasAlarm) { prefs.edit().putBoolean("notif_alarm", it).apply() }
    SwitchRow("Flash light on new messages", hasFlash) { prefs.edit().putBoolean("notif_flash", it).apply() }
    PageLabel("Recent notifications")
    val list = notifs.value
    // Null shows the spinner and an empty list shows a note. In both cases the forEach below draws
    // nothing.
    if (list == null) PageSpinner() else if (list.isEmpty()) PageNote("No notifications")
    list?.forEach { n ->
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)) {
            Text(n.title, color = onSurface, fontWeight = FontWeight.SemiBold)
            // The body line is skipped when it is blank, so a title-only notification has no empty
            // gap.
            if (n.body.isNotBlank()) Text(n.body, color = onSurface, fontSize = 14.sp)
            Text(timeAgo(n.createdAt), color = textMuted, fontSize = 11.sp)
        }
        BoxDivider()
    }
}

@Composable
fun BlockedContent(api: Api) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val users = remember { mutableStateOf(listOf<User>()) }
    val loading = remember { mutableStateOf(true) }
    val busyId = remember { mutableStateOf<String?>(null) }
    // reloadBlocked gets the composition scope and the loading and users states to update.
    LaunchedEffect(Unit) { reloadBlocked(scope, loading, api, users, ctx) }
    // The spinner appears only while loading with an empty list, so a reload after an unblock
    // keeps the current rows on screen.
    if (loading.value && users.value.isEmpty()) PageSpinner()
    else if (users.value.isEmpty()) PageNote("No blocked contacts")
    users.value.forEach { u ->
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            UserAvatar(u.fullName, u.profilePhoto, 40.dp)
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                Text(u.fullName, color = onSurface)
                Text(u.publicId, color = textMuted, fontSize = 12.sp)
            }
            // Only one unblock can run at a time. Every Unblock button is disabled while busyId is
            // set, and the busy row shows a spinner instead.
            if (busyId.value == u.id) PageSpinner()
            else TextButton(onClick = {
                setBusyId(busyId, u.id)
                scope.launch { unblockAndReload(api, u, busyId, ctx, scope, loading, users) }
            }, enabled = busyId.value == null) { Text("Unblock", color = emerald) }
        }
        BoxDivider()
    }
}

@Composable
fun SecurityContent() {
    val ctx = LocalContext.current
    // The first 32 hex digits of the SHA-256 of this device's public key, in groups of four.
    val fingerprint = remember {
        // Stays null when there is no key, which shows the "No key" text. The value is remembered,
        // so it is computed only once per composition.
        E2ee.publicKey(ctx)?.let { k ->
            MessageDigest.getInstance("SHA-256").digest(k.toByteArray()).take(16)
                .joinToString("") { "%02x".format(it) }.chunked(4).joinToString(" ")
        }
    }
    PageNote("Messages, media and calls in your chats are end-to-end encrypted: only the people in the chat can read them.")
    PageNote("Your keys are backed up on the server encrypted with your password, so they come back when you sign in on a new device. Changing your password re-encrypts these backups.")
    PageLabel("This device's key")
    Text(fingerprint ?: "No key on this device yet", color = onSurface, fontFamily = FontFamily.Monospace, modifier = Modifier.padding(horizontal = 16.dp))
    PageNote("Reported messages may be reviewed by the platform's administrators to keep the service safe.")
}

@Composable
fun SearchContent(onOpenSection: (ProfileSection) -> Unit) {
    val query = remember { mutableStateOf("") }
    // Each section is paired with extra search words, written in lowercase so they match the
    // lowercased query.
    val entries = listOf(
        ProfileSection.Edit to "name about photo username id", ProfileSection.Qr to "qr code id",
        ProfileSection.Referrals to "invite friends code", ProfileSection.Starred to "bookmark",
        ProfileSection.Devices to "phone tablet computer link session", ProfileSection.Account to "security password log out",
        ProfileSection.Privacy to "last seen profile photo online read receipts calls", ProfileSection.Chats to "backup restore export archive wallpaper history",
        ProfileSection.Appearance to "theme dark light font size", ProfileSection.Language to "english hindi marathi",
        ProfileSection.Storage to "media quality auto-download data", ProfileSection.Notifications to "tone alarm flash messages groups calls",
        ProfileSection.Blocked to "blocked contacts unblock", ProfileSection.Security to "encryption e2ee compliance keys",
    )
    SearchField(query.value, { query.value = it }, "Search settings", Modifier.fillMaxWidth().padding(16.dp))
    // Trimmed and lowercased, so " Dark " matches the same as "dark".
    val q = query.value.trim().lowercase()
    // Matches by substring on the section title or on the whole keyword string, so a query may
    // span words ("dark light" finds Appearance). An empty query lists every section.
    entries.filter { (s, words) -> q.isEmpty() || sectionTitle(s).lowercase().contains(q) || words.contains(q) }
        .forEach { (s, _) -> Text(sectionTitle(s), color = onSurface, modifier = Modifier.fillMaxWidth().clickable { onOpenSection(s) }.padding(horizontal = 16.dp, vertical = 14.dp)) }
}
