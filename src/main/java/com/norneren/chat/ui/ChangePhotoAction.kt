/*
 * Wraps a no-argument callback that passes its captured scope, api, launcher (String in, nullable
 * Uri out), picking flag and context to launchPicker and returns that call's result.
 */
package com.norneren.chat.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.norneren.chat.data.Api
import kotlinx.coroutines.CoroutineScope

internal class ChangePhotoAction(
    val scope: CoroutineScope,
    val api: Api,
    val launcher: ManagedActivityResultLauncher<String, android.net.Uri?>,
    val picking: MutableState<Boolean>,
    val context: Context
) : () -> Any? {
    override fun invoke(): Any? {
        return launchPicker(scope, api, launcher, picking, context)
    }
}
