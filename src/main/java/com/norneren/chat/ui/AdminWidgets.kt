package com.norneren.chat.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norneren.chat.data.Api
import com.norneren.chat.ui.components.UserAvatar
import com.norneren.chat.ui.components.timeAgo
import com.norneren.chat.ui.theme.chipBg
import com.norneren.chat.ui.theme.emerald
import com.norneren.chat.ui.theme.onSurface
import com.norneren.chat.ui.theme.textMuted
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** One bar of an analytics chart: its length is value against the largest "count" in arr. */
@Composable
internal fun MiniBar(label: String, value: Int, arr: JSONArray) {
    val max = (0 until arr.length()).maxOfOrNull { arr.optJSONObject(it)?.optInt("count") ?: 0 }?.coerceAtLeast(1) ?: 1
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.width(48.dp), color = textMuted, fontSize = 12.sp)
        Box(Modifier.weight(1f).height(10.dp)) {
            Box(Modifier.fillMaxWidth((value.toFloat() / max).coerceIn(0f, 1f)).height(10.dp).clip(RoundedCornerShape(5.dp)).background(emerald))
        }
        Text(value.toString(), Modifier.width(44.dp).padding(start = 8.dp), color = onSurface, fontSize = 12.sp)
    }
}

/** One audit-log entry: action, who did it to whom, the reason and when. */
@Composable
internal fun AuditRow(a: JSONObject) {
    val admin = a.optJSONObject("admin")?.optString("fullName").orEmpty()
    val target = a.optJSONObject("target")?.optString("fullName").orEmpty()
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Text(a.optString("action"), color = onSurface, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        val who = listOf(admin, target).filter { it.isNotBlank() }.joinToString(" → ")
        if (who.isNotBlank()) Text(who, color = textMuted, fontSize = 13.sp)
        val note = a.optString("reason").ifBlank { a.optString("details") }
        if (note.isNotBlank()) Text(note, color = onSurface, fontSize = 13.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
        Text(timeAgo(a.optString("createdAt")), color = textMuted, fontSize = 11.sp)
    }
}

/** A user in the admin lists: avatar, name, @username, role and account status. */
@Composable
internal fun UserRow(u: JSONObject, onClick: () -> Unit) {
    val name = u.optString("fullName").ifBlank { u.optString("username") }
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        UserAvatar(name, u.optString("profilePhoto").ifBlank { null }, 44.dp, u.optBoolean("isOnline"))
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(name, color = onSurface, fontSize = 16.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            val meta = listOf("@" + u.optString("username"), u.optString("role"), u.optString("status")).filter { it.isNotBlank() && it != "@" }
            Text(meta.joinToString(" · "), color = textMuted, fontSize = 12.sp, maxLines = 1)
        }
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = Color(0xFFD1D5DB))
    }
}

/** A small pill button: green by default, grey when muted, red when danger. */
@Composable
internal fun ActionChip(label: String, muted: Boolean = false, danger: Boolean = false, onClick: () -> Unit) {
    val fg = when { danger -> Color(0xFFDC2626); muted -> textMuted; else -> emerald }
    Text(
        label,
        Modifier.clip(RoundedCornerShape(16.dp)).background(if (danger) Color(0x14DC2626) else chipBg)
            .clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 7.dp),
        color = fg, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
    )
}

/** 512 gives "512 B", 1536 gives "1.5 KB", 5 << 20 gives "5.0 MB". */
internal fun formatBytes(bytes: Long): String {
    if (bytes < 1024) return "$bytes B"
    var v = bytes.toDouble()
    var unit = -1
    while (v >= 1024 && unit < 3) { v /= 1024; unit++ }
    return "%.1f %sB".format(v, "KMGT"[unit])
}

/** Opens the conversation of a user's chat row under the title the row shows. */
internal fun openThreadAction(onOpenThread: (String, String) -> Unit, c: JSONObject, title: String): () -> Unit = {
    onOpenThread(c.optString("id"), title)
}

internal fun adminMessageViewerMembers(members: MutableState<List<JSONObject>>): List<JSONObject> = members.value
internal fun adminMessageViewerDecrypting(decrypting: MutableState<Boolean>): Boolean = decrypting.value
internal fun setAdminMessageViewerDecrypting(decrypting: MutableState<Boolean>, value: Boolean) { decrypting.value = value }

/** (Re)loads the platform's groups into rows; a failure leaves an empty list. */
internal fun loadAdminGroups(scope: CoroutineScope, api: Api, rows: MutableState<List<JSONObject>>) {
    scope.launch { rows.value = withContext(Dispatchers.IO) { runCatching { api.adminGroups() }.getOrDefault(emptyList()) } }
}

/** (Re)loads the report queue into rows, with loading set while it runs. */
internal fun loadReports(scope: CoroutineScope, loading: MutableState<Boolean>, api: Api, rows: MutableState<List<JSONObject>>) {
    scope.launch {
        loading.value = true
        rows.value = withContext(Dispatchers.IO) { fetchAdminReports(api) }
        loading.value = false
    }
}

/** (Re)loads the live status posts into rows. */
internal fun loadAdminStories(scope: CoroutineScope, api: Api, rows: MutableState<List<JSONObject>>) {
    scope.launch { rows.value = withContext(Dispatchers.IO) { loadAdminStories(api) } }
}

/**
 * Runs one admin action on the user page (kind, e.g. SUSPEND_USER, with the typed reason and the
 * payload's extra keys), closing the confirm dialog first. On success it toasts done, clears the
 * reason and reloads the page; a user who no longer loads leaves the page. Failures go to err.
 */
internal fun adminUserPageRunAction(
    scope: CoroutineScope, api: Api, userId: String, reason: MutableState<String>, ctx: Context, onBack: () -> Unit,
    confirm: MutableState<String?>, data: MutableState<JSONObject?>, err: MutableState<String?>,
    kind: String, done: String, payload: JSONObject,
) {
    confirm.value = null
    scope.launch {
        val r = withContext(Dispatchers.IO) { runCatching { api.adminAction(kind, userId, reason.value.trim(), payload) } }
        r.exceptionOrNull()?.let { err.value = it.message ?: "Failed"; return@launch }
        InfoToast(ctx, done)
        reason.value = ""
        withContext(Dispatchers.IO) { runCatching { loadUserDetail(api, userId) } }
            .onSuccess { d -> if (d != null) data.value = d else onBack() }
            .onFailure { err.value = it.message ?: "Failed" }
    }
}
