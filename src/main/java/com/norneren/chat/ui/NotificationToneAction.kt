package com.norneren.chat.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.norneren.chat.data.Api
import kotlinx.coroutines.CoroutineScope

/**
 * Each call hands the captured scope, api, preferences, launcher, alarm and flash states and
 * context to launchTonePicker.
 */
internal class NotificationToneAction(
    val scope: CoroutineScope,
    val api: Api,
    val preferences: SharedPreferences,
    val launcher: ManagedActivityResultLauncher<android.content.Intent, androidx.activity.result.ActivityResult>,
    val hasAlarm: MutableState<Boolean>,
    val hasFlash: MutableState<Boolean>,
    val context: Context
) : () -> Any? {
    override fun invoke(): Any? {
        return launchTonePicker(scope, api, preferences, launcher, hasAlarm, hasFlash, context)
    }
}
