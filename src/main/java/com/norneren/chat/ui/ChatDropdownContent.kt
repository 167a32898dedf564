package com.norneren.chat.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.norneren.chat.data.AppUpdateInfo
import com.norneren.chat.util.ChatAppUpdateManager

/**
 * Content of the chat thread's overflow dropdown menu. Every item closes
 * the menu (`more`) before running its action.
 */
@Composable
internal fun ColumnScope.ChatDropdownContent(
    isAdmin: Boolean,
    onUpdateProfileName: ((String) -> Unit)?,
    ctx: Context,
    isGroup: Boolean,
    onHeader: () -> Unit,
    muted: Boolean,
    onMute: () -> Unit,
    chatPinned: Boolean,
    onPinChat: () -> Unit,
    onExport: () -> Unit,
    onVoiceCall: () -> Unit,
    onVideoCall: () -> Unit,
    onCallLink: () -> Unit,
    onBlock: () -> Unit,
    onReport: () -> Unit,
    onLogout: (() -> Unit)?,
    more: MutableState<Boolean>,
    rateCardOpen: MutableState<Boolean>,
    chartsOpen: MutableState<Boolean>,
    adminRatesOpen: MutableState<Boolean>,
    profileDialogOpen: MutableState<Boolean>,
    updateInfo: MutableState<AppUpdateInfo?>,
    searching: MutableState<Boolean>,
    disappearOpen: MutableState<Boolean>,
) {
    // Dialog items set `more` to false first, then raise their own dialog flag. The menu
    // is closed before the dialog state changes.
    ChatDropdownItem("🍁 Official Rate Card", {
        setMoreOpen(more, false); setRateCardOpen(rateCardOpen, true)
    })
    ChatDropdownItem("📊 Charts", {
        setMoreOpen(more, false); setChartsOpen(chartsOpen, true)
    })
    // Admin-only: Manage Rates & Timings
    if (isAdmin) {
        // Only admins see this entry, so this menu never raises adminRatesOpen
        // for anyone else.
        ChatDropdownItem("👑 Manage Rates & Timings", {
            setMoreOpen(more, false); setAdminRatesOpen(adminRatesOpen, true)
        })
    }
    // Hidden only for admins without a profile-name callback
    if (!isAdmin || onUpdateProfileName != null) {
        // onUpdateProfileName is not invoked here. It only decides whether the entry is shown.
        ChatDropdownItem("👤 My Profile & Edit Name", {
            setMoreOpen(more, false); setProfileDialogOpen(profileDialogOpen, true)
        })
    }
    // The menu closes before the check starts. The result arrives later through the callback
    // and reaches the user only as the update dialog or a toast.
    ChatDropdownItem("🚀 Check for Updates", {
        setMoreOpen(more, false)
        ChatAppUpdateManager.checkForUpdate { update ->
            onUpdateCheckResult(ctx, updateInfo, info = update)
        }
    })
    // The same entry runs onHeader for groups and one-to-one chats. Only the label differs.
    val headerLabel = if (isGroup) "Group info" else "View contact"
    ChatDropdownItem(headerLabel, { menuHeaderClick(onHeader, more) })
    ChatDropdownItem("Search", {
        setMoreOpen(more, false); setSearching(searching, true)
    })
    // The label follows the muted value passed in, and this menu never changes it. After
    // onMute, a new value must come in to flip the label. Pin works the same way.
    ChatDropdownItem(if (muted) "Unmute" else "Mute", { menuMuteClick(onMute, more) })
    ChatDropdownItem(if (chatPinned) "Unpin chat" else "Pin chat", { menuPinClick(onPinChat, more) })
    ChatDropdownItem("Disappearing messages", {
        setMoreOpen(more, false); setDisappearOpen(disappearOpen, true)
    })
    ChatDropdownItem("Export chat", { menuExportClick(onExport, more) })
    // Call items
    ChatDropdownItem("Voice call", { menuVoiceCallClick(onVoiceCall, more) })
    ChatDropdownItem("Video call", { menuVideoCallClick(onVideoCall, more) })
    ChatDropdownItem("Copy call link", { menuCallLinkClick(onCallLink, more) })
    // Block and Report appear only in one-to-one chats. Block opens a section with a divider
    // above it.
    if (!isGroup) {
        HorizontalDivider()
        ChatDropdownItem("Block", { menuBlockClick(onBlock, more) })
        ChatDropdownItem("Report", { menuReportClick(onReport, more) })
    }
    // Logout appears only when a callback is supplied, and it sits after its own divider.
    if (onLogout != null) {
        HorizontalDivider()
        ChatDropdownItem("Logout", { menuLogoutClick(onLogout, more) })
    }
}

/**
 * Handles the result of ChatAppUpdateManager.checkForUpdate. A null result counts as "no
 * update", so the user always gets either the dialog or a toast.
 */
private fun onUpdateCheckResult(
    context: Context,
    dialogState: MutableState<AppUpdateInfo?>,
    info: AppUpdateInfo?,
) {
    // Both conditions are needed. A non-null info whose updateAvailable is false still falls
    // through to the "latest version" toast.
    if (info != null && info.updateAvailable) {
        // Show the update dialog
        setUpdateDialog(dialogState, info)
    } else {
        // Runs from a click callback outside composition, so the Context comes from the
        // menu's parameter rather than from the composition.
        Toast.makeText(
            context,
            "You're using the latest version (v1.0.97) \u2714\uFE0F",
            Toast.LENGTH_SHORT
        ).show()
    }
}

/**
 * Each helper below closes the menu first and then runs its callback. New items should keep
 * that order.
 */
private fun menuHeaderClick(onHeader: () -> Unit, more: MutableState<Boolean>) {
    setMoreOpen(more, false); onHeader()
}

private fun menuMuteClick(onMute: () -> Unit, more: MutableState<Boolean>) {
    setMoreOpen(more, false); onMute()
}

private fun menuPinClick(onPinChat: () -> Unit, more: MutableState<Boolean>) {
    setMoreOpen(more, false); onPinChat()
}

private fun menuExportClick(onExport: () -> Unit, more: MutableState<Boolean>) {
    setMoreOpen(more, false); onExport()
}

private fun menuVoiceCallClick(onVoiceCall: () -> Unit, more: MutableState<Boolean>) {
    setMoreOpen(more, false); onVoiceCall()
}

private fun menuVideoCallClick(onVideoCall: () -> Unit, more: MutableState<Boolean>) {
    setMoreOpen(more, false); onVideoCall()
}

private fun menuCallLinkClick(onCallLink: () -> Unit, more: MutableState<Boolean>) {
    setMoreOpen(more, false); onCallLink()
}

private fun menuBlockClick(onBlock: () -> Unit, more: MutableState<Boolean>) {
    setMoreOpen(more, false); onBlock()
}

private fun menuReportClick(onReport: () -> Unit, more: MutableState<Boolean>) {
    setMoreOpen(more, false); onReport()
}

private fun menuLogoutClick(onLogout: () -> Unit, more: MutableState<Boolean>) {
    setMoreOpen(more, false); onLogout()
}
