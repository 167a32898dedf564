package com.norneren.chat.ui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.RingtoneManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import com.norneren.chat.data.Api
import com.norneren.chat.data.DeviceSession
import com.norneren.chat.data.ReferralCode
import com.norneren.chat.data.User
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

// Actions and state helpers of the profile pages (ProfilePages.kt, ProfileSettingsPages.kt).

/** The id of the device row being logged out ("all" while logging out every other session). */
fun devicesBusy(busy: MutableState<String?>): String? = busy.value

fun setDevicesBusy(busy: MutableState<String?>, id: String?) { busy.value = id }

/** The id of the blocked user being unblocked. */
fun setBusyId(busyId: MutableState<String?>, id: String?) { busyId.value = id }

/** The backup JSON waiting for the save-file launcher's result. */
fun setPendingBackup(pending: MutableState<String?>, json: String?) { pending.value = json }

/** Loads [api]'s list with [fetch] off the main thread into [into]; failures show a toast and keep the list. */
private fun <T> reloadList(scope: CoroutineScope, loading: MutableState<Boolean>, ctx: Context, fetch: suspend () -> Result<T>, into: (T) -> Unit) {
    scope.launch {
        loading.value = true
        withContext(Dispatchers.IO) { fetch() }
            .onSuccess(into)
            .onFailure { InfoToast(ctx, it.message ?: "Could not load") }
        loading.value = false
    }
}

fun reloadDevices(scope: CoroutineScope, loading: MutableState<Boolean>, api: Api, devices: MutableState<List<DeviceSession>>, ctx: Context) =
    reloadList(scope, loading, ctx, { devicesResult(api) }) { devices.value = it }

fun reloadReferrals(
    scope: CoroutineScope, loading: MutableState<Boolean>, api: Api, codes: MutableState<List<ReferralCode>>,
    invitedBy: MutableState<String>, ctx: Context,
) = reloadList(scope, loading, ctx, { fetchReferrals(api) }) { (list, inviter) ->
    codes.value = list
    invitedBy.value = inviter.orEmpty()
}

fun reloadBlocked(scope: CoroutineScope, loading: MutableState<Boolean>, api: Api, users: MutableState<List<User>>, ctx: Context) =
    reloadList(scope, loading, ctx, { fetchBlockedUsers(api) }) { users.value = it }

/** Writes [json] to a cache file named [name] and offers it to other apps. */
fun shareJson(ctx: Context, name: String, json: String) {
    val file = File(ctx.cacheDir, name).apply { writeText(json) }
    val uri = FileProvider.getUriForFile(ctx, "com.norneren.chat.files", file)
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "application/json"
        putExtra(Intent.EXTRA_STREAM, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    ctx.startActivity(Intent.createChooser(send, "Transfer chats"))
}

/** Opens the photo picker for a new avatar; [picking] stays true until the pick returns. */
fun launchPicker(scope: CoroutineScope, api: Api, launcher: ManagedActivityResultLauncher<String, Uri?>, picking: MutableState<Boolean>, ctx: Context) {
    if (picking.value) return
    picking.value = true
    runCatching { launcher.launch("image/*") }.onFailure {
        picking.value = false
        InfoToast(ctx, "No photo picker available")
    }
}

/**
 * Opens the system tone picker for message notifications, preselecting the saved tone
 * ("notif_tone"); the alarm and flash switches are stored with it.
 */
fun launchTonePicker(
    scope: CoroutineScope, api: Api, prefs: SharedPreferences, launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    hasAlarm: MutableState<Boolean>, hasFlash: MutableState<Boolean>, ctx: Context,
) {
    prefs.edit().putBoolean("notif_alarm", hasAlarm.value).putBoolean("notif_flash", hasFlash.value).apply()
    val current = prefs.getString("notif_tone", null)?.let(Uri::parse)
    val pick = Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
        .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, if (hasAlarm.value) RingtoneManager.TYPE_ALARM else RingtoneManager.TYPE_NOTIFICATION)
        .putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Notification tone")
        .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, current)
    runCatching { launcher.launch(pick) }.onFailure { InfoToast(ctx, "No tone picker available") }
}

/** Auto-delete: the chosen [destructDays] go to the server; [destructApplied] is set once they are kept there. */
fun applySelfDestruct(scope: CoroutineScope, api: Api, destructDays: MutableState<*>, destructApplied: MutableState<*>, ctx: Context) = scope.launch {
    withContext(Dispatchers.IO) { runCatching { api.setSelfDestruct(destructDays.value as Int) } }
        .onSuccess {
            @Suppress("UNCHECKED_CAST")
            (destructApplied as MutableState<Boolean>).value = true
            InfoToast(ctx, "Your account will be deleted after ${destructDays.value} days away")
        }
        .onFailure { InfoToast(ctx, it.message ?: "Could not apply") }
}
