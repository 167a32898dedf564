/*
 * Runs the unblock call off the main thread and then clears the busy marker. On success, it toasts
 * and reloads the blocked list through the given scope and states. On failure, it toasts the error
 * message instead.
 */
package com.norneren.chat.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.norneren.chat.data.Api
import com.norneren.chat.data.User
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Unblocks one user and reloads the list on success.
suspend fun unblockAndReload(
    api: Api,
    user: User,
    busyId: MutableState<String?>,
    context: Context,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    users: MutableState<List<User>>,
) {
    val res = withContext(Dispatchers.IO) { unblockUser(api, user) }
    // Cleared before either outcome is handled, so the row leaves its busy state even when the
    // unblock fails.
    setBusyId(busyId, null)
    if (res.isSuccess) {
        InfoToast(context, "Unblocked")
        reloadBlocked(scope, loading, api, users, context)
    }
    val unblockError = res.exceptionOrNull()
    if (unblockError != null) {
        InfoToast(context, unblockError.message ?: "Unblock failed")
    }
}
