package com.norneren.chat.util

import android.os.Handler
import android.os.Looper
import com.norneren.chat.BuildConfig
import com.norneren.chat.data.Api
import com.norneren.chat.data.AppUpdateInfo
import kotlin.concurrent.thread

// Interim, so the thread menu's "Check for Updates" compiles before the app-update work (issue 15)
// brings its own ChatAppUpdateManager: delete this file when that lands.
object ChatAppUpdateManager {
    /** Asks the server for a newer build; [onResult] runs on the main thread, null when the check fails. */
    fun checkForUpdate(onResult: (AppUpdateInfo?) -> Unit) {
        val main = Handler(Looper.getMainLooper())
        thread { val info = runCatching { Api { null }.checkAppUpdate(BuildConfig.VERSION_CODE) }.getOrNull(); main.post { onResult(info) } }
    }
}
