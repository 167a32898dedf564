package com.norneren.chat.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.norneren.chat.data.Api
import com.norneren.chat.data.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Saves the pending profile edits. On success it passes the updated user to
 * onUserUpdated, shows a toast and goes back. On failure it shows the error.
 */
suspend fun saveProfile(
  api: Api,
  fullName: MutableState<String>,
  about: MutableState<String>,
  publicId: MutableState<String>,
  username: MutableState<String>,
  saving: MutableState<Boolean>,
  onUserUpdated: (User) -> Unit,
  ctx: Context,
  onBack: () -> Unit,
) {
  // Runs on IO; the callbacks and toasts below run back on the caller's context.
  val r =
    withContext(Dispatchers.IO) {
      updateProfileResult(api, fullName, about, publicId, username)
    }
  // Cleared before branching so the flag resets on both success and failure.
  saving.value = false
  r.onSuccess {
    onUserUpdated(it)
    InfoToast(ctx, "Profile updated")
    onBack()
  }.onFailure {
    InfoToast(ctx, it.message ?: "Update failed")
  }
}
