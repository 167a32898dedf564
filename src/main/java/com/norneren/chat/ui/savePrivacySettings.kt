package com.norneren.chat.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.norneren.chat.data.Api
import com.norneren.chat.data.UserSettings
import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.withContext

// ── settings ─────────────────────────────────────────────────────────────────
// Sends the updated settings to the backend via [api] on the IO dispatcher.
// Sets [saving] false when the request is finished. On success shows a
// "Settings saved" toast, then fires [onBack]. On failure it puts the error
// text in a toast.
//
suspend fun savePrivacySettings(
    api: Api,
    whoCanFriendRequest: MutableState<String>,
    whoCanCall: MutableState<String>,
    whoCanSeePhoto: MutableState<String>,
    whoCanSeeStatus: MutableState<String>,
    lastSeenVisible: MutableState<Boolean>,
    onlineStatusVisible: MutableState<Boolean>,
    readReceipts: MutableState<Boolean>,
    silenceUnknown: MutableState<Boolean>,
    exceptIds: MutableState<Set<String>>,
    saving: MutableState<Boolean>,
    ctx: Context,
    onBack: () -> Unit,
) {
    // The state values are read inside the IO block, so the request carries whatever they hold
    // when it runs; the set of excepted ids becomes a list with no duplicates.
    val res = withContext(Dispatchers.IO) {
        runCatching {
            api.patchSettings(
                UserSettings(
                    whoCanFriendRequest = whoCanFriendRequest.value,
                    whoCanCall = whoCanCall.value,
                    whoCanSeePhoto = whoCanSeePhoto.value,
                    whoCanSeeStatus = whoCanSeeStatus.value,
                    lastSeenVisible = lastSeenVisible.value,
                    onlineStatusVisible = onlineStatusVisible.value,
                    readReceipts = readReceipts.value,
                    silenceUnknownCallers = silenceUnknown.value,
                    statusExceptIds = exceptIds.value.toList(),
                ),
            )
            // Drops the call's return value so the result is always Result<Unit>.
            Unit
        }
    }
    // Cleared before either toast, so saving ends on success and failure alike.
    saving.value = false
    // The page closes only after a successful save; on failure it stays open.
    res.onSuccess { InfoToast(ctx, "Settings saved"); onBack() }
    // Falls back to a fixed text when the exception carries no message.
    res.onFailure { InfoToast(ctx, it.message ?: "Save failed") }
}
