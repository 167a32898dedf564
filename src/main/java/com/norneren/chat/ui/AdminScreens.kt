package com.norneren.chat.ui

import android.content.Context
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norneren.chat.data.Api
import com.norneren.chat.ui.components.FormField
import com.norneren.chat.ui.components.SearchField
import com.norneren.chat.ui.components.UserAvatar
import com.norneren.chat.ui.components.formatCallDuration
import com.norneren.chat.ui.components.timeAgo
import com.norneren.chat.ui.theme.emerald
import com.norneren.chat.ui.theme.onSurface
import com.norneren.chat.ui.theme.pageBg
import com.norneren.chat.ui.theme.textMuted
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

private val Danger = Color(0xFFDC2626)

/**
 * The platform admin console. section is the page shown; onSelect asks for another page. The User
 * page shows userId (titled userName), the Thread page the conversation convId (titled convTitle).
 * onOpenUser / onOpenThread ask the caller to open those pages with an id and a title. Back (the
 * arrow or the system key) goes from User/Thread to returnTo, from other pages to Home, and from
 * Home calls onBack.
 */
@Composable
fun adminScreenContent(
    api: Api,
    section: AdminSection,
    onSelect: (AdminSection) -> Unit,
    userId: String,
    userName: String,
    convId: String,
    convTitle: String,
    returnTo: AdminSection,
    onOpenUser: (String, String) -> Unit,
    onOpenThread: (String, String) -> Unit,
    onBack: () -> Unit,
) {
    val back: () -> Unit = {
        when {
            section == AdminSection.Home -> onBack()
            (section == AdminSection.User || section == AdminSection.Thread) && returnTo != section -> onSelect(returnTo)
            else -> onSelect(AdminSection.Home)
        }
    }
    BackHandler(onBack = back)
    val title = when (section) {
        AdminSection.Home -> "Admin Panel"
        AdminSection.User -> userName.ifBlank { "User" }
        AdminSection.Thread -> convTitle.ifBlank { "Conversation" }
        AdminSection.Audit -> "Audit log"
        AdminSection.Stories -> "Status posts"
        AdminSection.CallLog -> "Call log"
        AdminSection.Export -> "Export CSV"
        else -> section.name
    }
    Column(Modifier.fillMaxSize().background(pageBg)) {
        Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = back) { Icon(Icons.Filled.ChevronLeft, "Back", tint = onSurface) }
            Text(title, color = onSurface, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when (section) {
                AdminSection.Home -> AdminHome(api, onSelect)
                AdminSection.Dashboard -> AdminDashboard(api)
                AdminSection.Analytics -> AdminAnalytics(api)
                AdminSection.Users -> AdminUsers(api, onOpenUser)
                AdminSection.User -> AdminUserPage(api, userId, onOpenUser, onOpenThread, back)
                AdminSection.Thread -> AdminThread(api, convId)
                AdminSection.Referrals -> AdminReferrals(api, onOpenUser)
                AdminSection.Reports -> AdminReports(api, onOpenUser)
                AdminSection.Audit -> AdminAudit(api)
                AdminSection.Broadcast -> AdminBroadcast(api)
                AdminSection.Config -> AdminConfig(api)
                AdminSection.Groups -> AdminGroups(api, onOpenThread)
                AdminSection.Stories -> AdminStories(api, onOpenUser)
                AdminSection.CallLog -> AdminCallLog(api, onOpenUser)
                AdminSection.Export -> AdminExport(api)
            }
        }
    }
}

/** Runs load on IO once per key; null until it has finished. */
@Composable
private fun <T : Any> rememberLoad(key: Any?, load: suspend () -> T): T? {
    var v by remember(key) { mutableStateOf<T?>(null) }
    LaunchedEffect(key) { v = withContext(Dispatchers.IO) { load() } }
    return v
}

internal fun jsonList(o: JSONObject?, key: String): List<JSONObject> {
    val a = o?.optJSONArray(key) ?: return emptyList()
    return (0 until a.length()).mapNotNull { a.optJSONObject(it) }
}

private fun LazyListScope.note(text: String, color: Color? = null) =
    item { Text(text, Modifier.padding(16.dp), color = color ?: textMuted, fontSize = 14.sp) }

private fun toast(ctx: Context, text: String) = InfoToast(ctx, text)

/** A row of pills choosing one value of options (value to label). */
@Composable
private fun Filters(options: List<Pair<String, String>>, selected: String, onPick: (String) -> Unit) {
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { (value, label) -> ActionChip(label, muted = value != selected) { onPick(value) } }
    }
}

@Composable
private fun ReasonDialog(title: String, confirmLabel: String, reason: MutableState<String>, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { FormField(reason.value, { reason.value = it }, "Reason") },
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirmLabel, color = Danger) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

@Composable
private fun AdminHome(api: Api, onSelect: (AdminSection) -> Unit) {
    val stats = rememberLoad(Unit) { fetchAdminStats(api).getOrDefault(JSONObject()) }
    LazyColumn(Modifier.fillMaxSize()) {
        item(content = DashboardMenuItem(onSelect))
        item(content = AnalyticsMenuItem(onSelect))
        item(content = UsersMenuItem(stats?.optInt("totalUsers") ?: 0, onSelect))
        item(content = ReferralsMenuItem(onSelect))
        item(content = ReportsMenuItem(stats?.optInt("openReports") ?: 0, onSelect))
        item { MenuRow(Icons.Default.History, "Audit log", "Every admin action") { onSelect(AdminSection.Audit) } }
        item { adminBroadcastItem(onSelect) }
        item(content = ConfigMenuItem(onSelect))
        item(content = GroupsMenuItem(onSelect))
        item(content = StoriesMenuItem(onSelect))
        item(content = CallLogMenuItem(onSelect))
        item { MenuRow(Icons.Default.FileDownload, "Export", "CSV by type") { onSelect(AdminSection.Export) } }
    }
}

/** "totalUsers" reads "Total users". */
internal fun statLabel(key: String) = key.replace(Regex("([A-Z])"), " $1").lowercase().replaceFirstChar { it.uppercase() }

@Composable
private fun AdminDashboard(api: Api) {
    var rev by remember { mutableIntStateOf(0) }
    val stats = rememberLoad(rev) { fetchAdminStats(api) }
    LazyColumn(Modifier.fillMaxSize()) {
        when {
            stats == null -> note("Loading…")
            stats.isFailure -> note(stats.exceptionOrNull()?.message ?: "Failed", Danger)
            else -> {
                val o = stats.getOrThrow()
                val keys = o.keys().asSequence().filter { o.opt(it) is Number }.toList()
                items(keys.size) { i ->
                    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)) {
                        Text(statLabel(keys[i]), Modifier.weight(1f), color = textMuted, fontSize = 15.sp)
                        Text(o.opt(keys[i]).toString(), color = onSurface, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }
        item { Box(Modifier.padding(16.dp)) { ActionChip("Refresh") { rev++ } } }
    }
}

@Composable
private fun AdminAnalytics(api: Api) {
    val res = rememberLoad(Unit) { runCatching { fetchAdminAnalytics(api) ?: error("Could not load analytics") } }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        val a = res?.getOrNull()
        if (res == null) note("Loading…")
        if (res != null && a == null) note(res.exceptionOrNull()?.message ?: "Failed", Danger)
        if (a == null) return@LazyColumn
        fun head(t: String) = item { Text(t, Modifier.padding(top = 16.dp, bottom = 4.dp), color = onSurface, fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
        a.optJSONArray("hours")?.let { arr -> head("Activity by hour"); items(arr.length()) { AdminAnalyticsHourItem(arr)(this, it) } }
        a.optJSONArray("registrations")?.let { arr -> head("Registrations"); items(arr.length()) { AdminAnalyticsRegistrationItem(arr)(this, it) } }
        a.optJSONArray("messages")?.let { arr -> head("Messages"); items(arr.length()) { AdminAnalyticsMessageItem(arr)(this, it) } }
        a.optJSONArray("types")?.let { arr -> head("Message types"); items(arr.length()) { AdminAnalyticsTypeItem(arr)(this, it) } }
        item { AdminAnalyticsSummaryItem(a.optJSONObject("calls") ?: JSONObject(), a, a.optJSONObject("storage") ?: JSONObject())(this) }
    }
}

@Composable
private fun AdminUsers(api: Api, onOpenUser: (String, String) -> Unit) {
    var q by remember { mutableStateOf("") }
    var status by remember { mutableStateOf("") }
    var role by remember { mutableStateOf("") }
    val page = remember { mutableIntStateOf(1) }
    val total = remember { mutableIntStateOf(0) }
    var rows by remember { mutableStateOf(emptyList<JSONObject>()) }
    LaunchedEffect(q, status, role, page.intValue) {
        delay(300) // typing settles before the search goes out
        val (list, t) = withContext(Dispatchers.IO) { adminUsersPageResult(api, q.trim(), status, role, page.intValue) }
        rows = list
        total.intValue = t
    }
    LazyColumn(Modifier.fillMaxSize()) {
        item { SearchField(q, { q = it; page.intValue = 1 }, "Search name, username or ID", Modifier.padding(16.dp, 8.dp)) }
        item { Filters(listOf("" to "All", "ACTIVE" to "Active", "SUSPENDED" to "Suspended"), status) { status = it; page.intValue = 1 } }
        item { Filters(listOf("" to "All roles", "USER" to "Users", "ADMIN" to "Admins"), role) { role = it; page.intValue = 1 } }
        note("${total.intValue} users")
        items(rows.size) { AdminUsersPageItemContent(rows, onOpenUser)(this, it) }
        item { AdminUsersPageItem(page, total)(this) }
    }
}

@Composable
private fun AdminUserPage(api: Api, userId: String, onOpenUser: (String, String) -> Unit, onOpenThread: (String, String) -> Unit, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    val data = remember(userId) { mutableStateOf<JSONObject?>(null) }
    val err = remember(userId) { mutableStateOf<String?>(null) }
    val reason = remember(userId) { mutableStateOf("") }
    val confirm = remember(userId) { mutableStateOf<String?>(null) }
    val pane = remember(userId) { mutableStateOf(UserPane.Profile) }
    LaunchedEffect(userId) {
        withContext(Dispatchers.IO) { runCatching { loadUserDetail(api, userId) } }
            .onSuccess { if (it != null) data.value = it else err.value = "User not found" }
            .onFailure { err.value = it.message ?: "Failed" }
    }
    val d = data.value
    if (d == null) {
        Text(err.value ?: "Loading…", Modifier.padding(16.dp), color = if (err.value != null) Danger else textMuted)
        return
    }
    val body = AdminUserPageBody(
        jsonList(d, "friends"), jsonList(d, "conversations"), d.optJSONObject("user") ?: JSONObject(),
        jsonList(d, "devices"), jsonList(d, "sessions"), jsonList(d, "activity"), jsonList(d, "referrals"), jsonList(d, "reports"),
        d.optJSONObject("stats") ?: JSONObject(), pane, reason, d.optJSONObject("referredBy") ?: JSONObject(), d.optJSONObject("settings") ?: JSONObject(),
        scope, api, userId, ctx, onBack, confirm, data, err, onOpenUser, onOpenThread,
    )
    LazyColumn(Modifier.fillMaxSize()) { body(this) }
}

@Composable
private fun KeyValue(key: String, value: String) {
    if (value.isBlank()) return
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
        Text(key, Modifier.weight(1f), color = textMuted, fontSize = 14.sp)
        Text(value, color = onSurface, fontSize = 14.sp)
    }
}

/** A device or session row with its confirm-guarded action chip. */
@Composable
private fun ActionRow(title: String, sub: String, chip: String, onChip: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = onSurface, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            Text(sub, color = textMuted, fontSize = 12.sp)
        }
        ActionChip(chip, danger = true, onClick = onChip)
    }
}

/**
 * Body of the user page: header with status and the Suspend action, the UserPane chips, then the
 * chosen pane (profile and stats, friends, chats, devices and sessions, activity and reports,
 * referral codes). Suspend, Revoke and End each wait in confirm (the pending action's key) for
 * a confirm dialog with a reason.
 */
internal fun adminUserPageContent(
    friends: List<JSONObject>, chats: List<JSONObject>, user: JSONObject,
    devices: List<JSONObject>, sessions: List<JSONObject>, activity: List<JSONObject>, referrals: List<JSONObject>, reports: List<JSONObject>,
    stats: JSONObject, pane: MutableState<UserPane>, reason: MutableState<String>, referredBy: JSONObject, settings: JSONObject,
    scope: CoroutineScope, api: Api, userId: String, ctx: Context, onBack: () -> Unit,
    confirm: MutableState<String?>, data: MutableState<JSONObject?>, err: MutableState<String?>,
    onOpenUser: (String, String) -> Unit, onOpenThread: (String, String) -> Unit, list: LazyListScope,
) = with(list) {
    val dismiss = { confirm.value = null }
    item {
        val name = user.optString("fullName").ifBlank { user.optString("username") }
        val status = user.optString("status")
        Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            UserAvatar(name, user.optString("profilePhoto").ifBlank { null }, 72.dp, user.optBoolean("isOnline"))
            Text(name, Modifier.padding(top = 8.dp), color = onSurface, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            Text("@" + user.optString("username"), color = textMuted, fontSize = 13.sp)
            Text(listOf(user.optString("role"), status).filter { it.isNotBlank() }.joinToString(" · "), color = if (status == "SUSPENDED") Danger else emerald, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Text("${friends.size} friends · ${chats.size} chats", color = textMuted, fontSize = 13.sp)
            err.value?.let { Text(it, color = Danger, fontSize = 13.sp) }
            Box(Modifier.padding(top = 10.dp)) { ActionChip("Suspend", danger = true) { confirm.value = "SUSPEND_USER" } }
        }
        if (confirm.value == "SUSPEND_USER") ReasonDialog("Suspend $name?", "Suspend", reason, dismiss) {
            adminUserPageRunAction(scope, api, userId, reason, ctx, onBack, confirm, data, err, "SUSPEND_USER", "User suspended", JSONObject())
        }
    }
    item { Filters(UserPane.entries.map { it.name to it.name }, pane.value.name) { pane.value = UserPane.valueOf(it) } }
    when (pane.value) {
        UserPane.Profile -> item {
            KeyValue("Public ID", user.optString("publicId"))
            KeyValue("About", user.optString("about"))
            KeyValue("Joined", timeAgo(user.optString("createdAt")))
            KeyValue("Last seen", timeAgo(user.optString("lastSeen")))
            stats.keys().forEach { KeyValue(statLabel(it), stats.opt(it).toString()) }
            settings.keys().forEach { KeyValue(statLabel(it), settings.opt(it).toString()) }
        }
        UserPane.Friends -> {
            if (friends.isEmpty()) note("No friends")
            items(friends.size) { UserRow(friends[it], UserOpenClick(onOpenUser, friends[it])) }
        }
        UserPane.Chats -> {
            if (chats.isEmpty()) note("No chats")
            items(chats.size) { i -> val itemScope = this; with(AdminUserRowContent(chats, onOpenThread, onOpenUser)) { itemScope.invoke(i) } }
        }
        UserPane.Devices -> {
            if (devices.isEmpty() && sessions.isEmpty()) note("No devices")
            items(devices.size) { i ->
                val dev = devices[i]
                val key = "device:" + dev.optString("id")
                ActionRow(dev.optString("deviceName").ifBlank { "Device" }, listOf(dev.optString("deviceType"), timeAgo(dev.optString("createdAt"))).filter { it.isNotBlank() }.joinToString(" · "), "Revoke") { confirm.value = key }
                if (confirm.value == key) ReasonDialog("Revoke this device?", "Revoke", reason, dismiss, RevokeDeviceAction(dev, scope, api, userId, reason, ctx, onBack, confirm, data, err))
            }
            items(sessions.size) { i ->
                val ses = sessions[i]
                val key = "session:" + ses.optString("id")
                ActionRow(ses.optString("userAgent").ifBlank { "Session" }, listOf(ses.optString("ipAddress"), timeAgo(ses.optString("lastActive"))).filter { it.isNotBlank() }.joinToString(" · "), "End") { confirm.value = key }
                if (confirm.value == key) ReasonDialog("End this session?", "End", reason, dismiss, RevokeSessionAction(ses, scope, api, userId, reason, ctx, onBack, confirm, data, err))
            }
        }
        UserPane.Activity -> {
            if (activity.isEmpty() && reports.isEmpty()) note("No activity")
            items(activity.size) { AuditRow(activity[it]) }
            items(reports.size) { i ->
                val r = reports[i]
                KeyValue("Reported: " + r.optString("reason") + " · " + (r.optJSONObject("reporter")?.optString("fullName") ?: "?"), r.optString("status"))
            }
        }
        UserPane.Referrals -> {
            referredBy.optString("fullName").takeIf { it.isNotBlank() }?.let { inviter ->
                item { Text("Invited by $inviter", Modifier.clickable(onClick = OpenUserClick(referredBy, onOpenUser)).padding(16.dp), color = emerald, fontSize = 14.sp) }
            }
            if (referrals.isEmpty()) note("No referral codes")
            items(referrals.size) { AdminUserPageItemContent(referrals, onOpenUser)(this, it) }
        }
    }
}

@Composable
private fun AdminThread(api: Api, convId: String) {
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    val members = remember(convId) { mutableStateOf(emptyList<JSONObject>()) }
    val msgs = remember(convId) { mutableStateOf(emptyList<JSONObject>()) }
    val plain = remember(convId) { mutableStateMapOf<String, String>() }
    val decrypting = remember(convId) { mutableStateOf(false) }
    LaunchedEffect(convId) {
        val o = withContext(Dispatchers.IO) { fetchAdminMessages(api, convId) }
        members.value = jsonList(o, "members")
        msgs.value = jsonList(o, "messages")
    }
    val needsDecrypt = msgs.value.any { it.optString("content").trim().startsWith("{") }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        item { with(AdminMessageViewerItem(members, needsDecrypt, scope, api, ctx, decrypting, msgs, plain)) { Content() } }
        items(msgs.value.size) { i ->
            val m = msgs.value[i]
            val id = m.optString("id")
            val content = m.optString("content")
            val sealed = content.trim().startsWith("{") && plain[id] == null
            Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                Text((m.optJSONObject("sender")?.optString("fullName") ?: "?") + " · " + timeAgo(m.optString("createdAt")), color = textMuted, fontSize = 12.sp)
                Text(plain[id] ?: if (sealed) "🔒 Encrypted" else content.ifBlank { "[" + m.optString("type") + "]" }, color = onSurface, fontSize = 15.sp)
                if (sealed) Text("Decrypt", Modifier.clickable(onClick = DecryptLauncher(scope, plain, id, api)).padding(top = 2.dp), color = emerald, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

@Composable
private fun AdminReferrals(api: Api, onOpenUser: (String, String) -> Unit) {
    val res = rememberLoad(Unit) { runCatching { api.adminReferrals() } }
    LazyColumn(Modifier.fillMaxSize()) {
        if (res == null) note("Loading…")
        res?.exceptionOrNull()?.let { note(it.message ?: "Failed", Danger) }
        val (rows, st) = res?.getOrNull() ?: return@LazyColumn
        note("${st[0]} codes · ${st[1]} used · ${st[2]} referrers")
        rows.groupBy { it.optJSONObject("referrer")?.optString("id").orEmpty() }.forEach { (_, codes) ->
            val referrer = codes.first().optJSONObject("referrer")
            item {
                Text(referrer?.optString("fullName") ?: "No referrer", Modifier.fillMaxWidth().clickable(onClick = OpenUserClick(referrer, onOpenUser)).padding(16.dp, 12.dp, 16.dp, 2.dp), color = onSurface, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
            items(codes.size) { AdminUserPageItemContent(codes, onOpenUser)(this, it) }
        }
    }
}

@Composable
private fun AdminReports(api: Api, onOpenUser: (String, String) -> Unit) {
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    val loading = remember { mutableStateOf(false) }
    val rows = remember { mutableStateOf(emptyList<JSONObject>()) }
    val confirmSuspend = remember { mutableStateOf<JSONObject?>(null) }
    LaunchedEffect(Unit) { loadReports(scope, loading, api, rows) }
    val onOpen: (String, JSONObject) -> Unit = remember(onOpenUser) { { _, u -> OpenUserClick(u, onOpenUser)() } }
    LazyColumn(Modifier.fillMaxSize()) {
        if (loading.value) item { LinearProgressIndicator(Modifier.fillMaxWidth(), color = emerald) }
        if (rows.value.isEmpty() && !loading.value) note("No reports")
        items(rows.value.size) { AdminReportItem(rows.value, onOpen, scope, api, loading, rows, confirmSuspend)(this, it) }
    }
    confirmSuspend.value?.let { r ->
        val reported = r.optJSONObject("reported")
        AlertDialog(
            onDismissRequest = { confirmSuspend.value = null },
            title = { Text("Suspend ${reported?.optString("fullName") ?: "user"}?") },
            text = { Text("Reported for: " + r.optString("reason")) },
            confirmButton = {
                TextButton(onClick = {
                    confirmSuspend.value = null
                    scope.launch {
                        runCatching { runReportAction(ctx, api, reported?.optString("id").orEmpty(), r, scope, loading, rows) }
                            .onFailure { toast(ctx, it.message ?: "Failed") }
                    }
                }) { Text("Suspend", color = Danger) }
            },
            dismissButton = { TextButton(onClick = { confirmSuspend.value = null }) { Text("Cancel") } },
        )
    }
}

@Composable
private fun AdminAudit(api: Api) {
    val audit = rememberLoad(Unit) { fetchAdminAudit(api) }
    LazyColumn(Modifier.fillMaxSize()) {
        if (audit == null) note("Loading…") else if (audit.isEmpty()) note("No entries")
        items(audit?.size ?: 0) { adminAuditItem(audit!!, it) }
    }
}

@Composable
private fun AdminBroadcast(api: Api) {
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    val confirm = remember { mutableStateOf(false) }
    val sending = remember { mutableStateOf(false) }
    val scopeAll = remember { mutableStateOf(true) }
    val title = remember { mutableStateOf("") }
    val body = remember { mutableStateOf("") }
    val history = remember { mutableStateOf(emptyList<JSONObject>()) }
    LaunchedEffect(Unit) { history.value = withContext(Dispatchers.IO) { fetchAdminAudit(api) }.filter { it.optString("action") == "BROADCAST" }.take(8) }
    LazyColumn(Modifier.fillMaxSize()) {
        item {
            Column(Modifier.padding(16.dp)) {
                FormField(title.value, { title.value = it }, "Title")
                OutlinedTextField(body.value, { body.value = it }, Modifier.fillMaxWidth().padding(top = 8.dp), label = { Text("Message") }, minLines = 3)
            }
        }
        item { Filters(listOf("all" to "All users", "active" to "Active users"), if (scopeAll.value) "all" else "active") { scopeAll.value = it == "all" } }
        item {
            Button(onClick = { confirm.value = true }, Modifier.padding(16.dp), enabled = body.value.isNotBlank() && !sending.value, colors = ButtonDefaults.buttonColors(containerColor = emerald)) {
                Text(if (sending.value) "Sending…" else "Send broadcast")
            }
        }
        note("Recent broadcasts")
        items(history.value.size) { AuditRow(history.value[it]) }
    }
    if (confirm.value) AlertDialog(
        onDismissRequest = { confirm.value = false },
        title = { Text(if (scopeAll.value) "Send to all users?" else "Send to active users?") },
        text = { Text(title.value.trim().ifBlank { "(no title)" } + "\n" + body.value.trim()) },
        confirmButton = { AdminBroadcastSendButton(scope, api, ctx, confirm, sending, scopeAll, title, body, history) },
        dismissButton = { TextButton(onClick = { confirm.value = false }) { Text("Cancel") } },
    )
}

@Composable
private fun AdminConfig(api: Api) {
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    var rev by remember { mutableIntStateOf(0) }
    val cfg = rememberLoad(rev) { runCatching { api.adminConfig() } }
    var editing by remember { mutableStateOf<String?>(null) }
    val value = remember { mutableStateOf("") }
    // The key typed for a new setting (editing is "" while it is added).
    val newKey = remember { mutableStateOf("") }
    LazyColumn(Modifier.fillMaxSize()) {
        if (cfg == null) note("Loading…")
        cfg?.exceptionOrNull()?.let { note(it.message ?: "Failed", Danger) }
        val o = cfg?.getOrNull() ?: return@LazyColumn
        item { TextButton(onClick = { newKey.value = ""; value.value = ""; editing = "" }, Modifier.padding(horizontal = 4.dp)) { Text("Add setting", color = emerald) } }
        val keys = o.keys().asSequence().sorted().toList()
        if (keys.isEmpty()) note("No settings")
        items(keys.size) { i ->
            val k = keys[i]
            Column(Modifier.fillMaxWidth().clickable { editing = k; value.value = o.opt(k).toString() }.padding(horizontal = 16.dp, vertical = 10.dp)) {
                Text(k, color = onSurface, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                Text(o.opt(k).toString(), color = textMuted, fontSize = 13.sp)
            }
        }
    }
    editing?.let { k ->
        AlertDialog(
            onDismissRequest = { editing = null },
            title = { Text(k.ifEmpty { "New setting" }) },
            text = { Column { if (k.isEmpty()) FormField(newKey.value, { newKey.value = it }, "Key"); FormField(value.value, { value.value = it }, "Value") } },
            confirmButton = {
                TextButton(onClick = {
                    editing = null
                    scope.launch {
                        withContext(Dispatchers.IO) { runCatching { api.adminSetConfig(k.ifEmpty { newKey.value.trim() }, value.value) } }
                            .onSuccess { toast(ctx, "Saved"); rev++ }
                            .onFailure { toast(ctx, it.message ?: "Failed") }
                    }
                }) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { editing = null }) { Text("Cancel") } },
        )
    }
}

@Composable
private fun AdminGroups(api: Api, onOpenThread: (String, String) -> Unit) {
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    val rows = remember { mutableStateOf(emptyList<JSONObject>()) }
    val confirmDel = remember { mutableStateOf<JSONObject?>(null) }
    LaunchedEffect(Unit) { loadAdminGroups(scope, api, rows) }
    LazyColumn(Modifier.fillMaxSize()) {
        if (rows.value.isEmpty()) note("No groups")
        items(rows.value.size) { i ->
            val g = rows.value[i]
            val title = g.optString("title").ifBlank { "Group" }
            Row(Modifier.fillMaxWidth().clickable(onClick = AdminGroupOpenAction(onOpenThread, g)).padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                UserAvatar(title, g.optString("avatar").ifBlank { null }, 44.dp)
                Column(Modifier.weight(1f).padding(start = 12.dp)) {
                    Text(title, color = onSurface, fontSize = 16.sp, fontWeight = FontWeight.Medium, maxLines = 1)
                    Text("${g.optInt("memberCount")} members · ${g.optInt("messageCount")} messages", color = textMuted, fontSize = 12.sp)
                }
                ActionChip("Delete", danger = true, onClick = AdminGroupConfirmAction(g, confirmDel))
            }
        }
    }
    confirmDel.value?.let { g ->
        AlertDialog(
            onDismissRequest = { confirmDel.value = null },
            title = { Text("Delete “${g.optString("title").ifBlank { "Group" }}”?") },
            text = { Text("The group and its messages are deleted for every member.") },
            confirmButton = { AdminConfirmButton(api, g, scope, ctx, confirmDel, rows) },
            dismissButton = { TextButton(onClick = { confirmDel.value = null }) { Text("Cancel") } },
        )
    }
}

@Composable
private fun AdminStories(api: Api, onOpenUser: (String, String) -> Unit) {
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    val rows = remember { mutableStateOf(emptyList<JSONObject>()) }
    LaunchedEffect(Unit) { loadAdminStories(scope, api, rows) }
    LazyColumn(Modifier.fillMaxSize()) {
        if (rows.value.isEmpty()) note("No live status posts")
        items(rows.value.size) { AdminStoryRow(rows.value, it, onOpenUser, scope, api, ctx, rows) }
    }
}

@Composable
private fun AdminCallLog(api: Api, onOpenUser: (String, String) -> Unit) {
    val calls = rememberLoad(Unit) { loadAdminCallLog(api) }
    LazyColumn(Modifier.fillMaxSize()) {
        if (calls == null) note("Loading…") else if (calls.isEmpty()) note("No calls")
        items(calls?.size ?: 0) { i ->
            val c = calls!![i]
            val caller = c.optJSONObject("caller") ?: JSONObject()
            val receiver = c.optJSONObject("receiver") ?: JSONObject()
            Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                Row {
                    Text(caller.optString("fullName").ifBlank { "?" }, Modifier.clickable(onClick = AdminCallLogOpenCallerAction(onOpenUser, caller)), color = emerald, fontSize = 15.sp)
                    Text("  →  ", color = textMuted, fontSize = 15.sp)
                    Text(receiver.optString("fullName").ifBlank { "?" }, Modifier.clickable(onClick = AdminCallLogOpenReceiverAction(onOpenUser, receiver)), color = emerald, fontSize = 15.sp)
                }
                val meta = listOf(c.optString("type"), c.optString("status"), formatCallDuration(c.optInt("duration")), timeAgo(c.optString("createdAt")))
                Text(meta.filter { it.isNotBlank() }.joinToString(" · "), color = textMuted, fontSize = 12.sp)
            }
        }
    }
}

@Composable
private fun AdminExport(api: Api) {
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    var kind by remember { mutableStateOf("users") }
    var busy by remember { mutableStateOf(false) }
    var csv by remember { mutableStateOf<Result<String>?>(null) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Filters(listOf("users" to "Users", "reports" to "Reports", "audit" to "Audit", "calls" to "Calls", "groups" to "Groups"), kind) { kind = it; csv = null }
        Button(onClick = {
            busy = true
            scope.launch { csv = withContext(Dispatchers.IO) { fetchAdminExport(api, kind) }; busy = false }
        }, Modifier.padding(16.dp), enabled = !busy, colors = ButtonDefaults.buttonColors(containerColor = emerald)) { Text("Export $kind.csv") }
        csv?.exceptionOrNull()?.let { Text(it.message ?: "Failed", Modifier.padding(16.dp), color = Danger) }
        csv?.getOrNull()?.let { text ->
            Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("${(text.lines().count { it.isNotBlank() } - 1).coerceAtLeast(0)} rows", Modifier.weight(1f), color = textMuted, fontSize = 13.sp)
                TextButton(onClick = {
                    val send = Intent(Intent.ACTION_SEND).setType("text/csv").putExtra(Intent.EXTRA_TEXT, text)
                    ctx.startActivity(Intent.createChooser(send, "$kind.csv"))
                }) { Text("Share") }
            }
            SelectionContainer {
                Text(text, Modifier.padding(16.dp).horizontalScroll(rememberScrollState()), color = onSurface, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
            }
        }
    }
}
