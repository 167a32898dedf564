package com.norneren.chat.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.norneren.chat.BuildConfig
import com.norneren.chat.Session
import com.norneren.chat.data.AppUpdateInfo
import com.norneren.chat.util.AppUpdateDialog
import com.norneren.chat.util.ChatAppUpdateManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The app update offer of the shell: checked at start-up, and from Profile → Check for updates
 * (whose page has no content of its own). A newer build shows AppUpdateDialog; a check from the
 * menu without one says so.
 */
@Composable
internal fun AppUpdatePrompt(session: Session, st: ShellState) {
    val ctx = LocalContext.current
    var update by remember { mutableStateOf<AppUpdateInfo?>(null) }
    LaunchedEffect(session) { update = withContext(Dispatchers.IO) { fetchAppUpdateInfo(session) }?.takeIf { it.updateAvailable } }
    LaunchedEffect(st.profileSection) {
        if (st.profileSection != ProfileSection.Updates) return@LaunchedEffect
        st.profileSection = null
        ChatAppUpdateManager.checkForUpdate { info ->
            if (info != null && info.updateAvailable) update = info
            else InfoToast(ctx, "You're using the latest version (v${BuildConfig.VERSION_NAME}) \u2714\uFE0F")
        }
    }
    update?.let { AppUpdateDialog(it) { update = null } }
}
