/*
 * Renders the Update button of the password dialog. On click it rewraps E2ee backups under the new
 * password and then asks the server to change the password. If that call throws, it rewraps the
 * backups under the current password again. The work runs on the IO dispatcher, and the outcome is
 * shown as a toast.
 */
package com.norneren.chat.ui

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.norneren.chat.data.Api
import com.norneren.chat.data.E2ee
import com.norneren.chat.data.User
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Confirm button of the change-password dialog.
internal class ChangePasswordConfirmButton(
    @JvmField
    val scope: CoroutineScope,
    @JvmField
    val user: User?,
    @JvmField
    val ctx: Context,
    @JvmField
    val api: Api,
    @JvmField
    val newPw: MutableState<String>,
    @JvmField
    val currentPw: MutableState<String>,
    @JvmField
    val pwOpen: MutableState<Boolean>
) {
    @Composable
    fun Content() {
        // The button is enabled only when the current password is not blank and the new one has at
        // least 6 characters, so a 5-character new password keeps it disabled.
        TextButton(
            onClick = {
                scope.launch {
                    // runCatching turns any thrown exception, including the rethrown one, into a
                    // failed Result.
                    val result = withContext(Dispatchers.IO) {
                        runCatching {
                            // This runs before the password change and is skipped when the user or
                            // id is null. If it throws, changePassword is never reached.
                            user?.id?.let { id ->
                                E2ee.rewrapBackups(ctx, api, newPw.value, id)
                            }
                            try {
                                api.changePassword(currentPw.value, newPw.value)
                            } catch (e: Exception) {
                                // Put the backups back under the old password when the change fails
                                user?.id?.let { id ->
                                    E2ee.rewrapBackups(ctx, api, currentPw.value, id)
                                }
                                // Rethrowing keeps the server error as the Result's failure.
                                throw e
                            }
                        }
                    }
                    // Emptying the current password also disables the button again.
                    result.onSuccess {
                        InfoToast(ctx, "Password updated")
                        pwOpen.value = false
                        currentPw.value = ""
                        newPw.value = ""
                    }
                    // A failure with no message falls back to "Failed".
                    result.onFailure { e ->
                        InfoToast(ctx, e.message ?: "Failed")
                    }
                }
            },
            enabled = !currentPw.value.isBlank() && newPw.value.length >= 6
        ) {
            Text("Update")
        }
    }
}
