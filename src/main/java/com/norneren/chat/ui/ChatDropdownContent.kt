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
 * the menu (`moreDelegate`) before running its action.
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
    moreDelegate: MutableState<Boolean>,
    rateCardDialogOpenDelegate: MutableState<Boolean>,
    chartsDialogOpenDelegate: MutableState<Boolean>,
    adminRatesDialogOpenDelegate: MutableState<Boolean>,
    profileDialogOpenDelegate: MutableState<Boolean>,
    updateDialogOpenDelegate: MutableState<AppUpdateInfo?>,
    searchingDelegate: MutableState<Boolean>,
    disappearOpenDelegate: MutableState<Boolean>,
) {
    // Dialog items set moreDelegate to false first, then raise their own dialog flag. The menu
    // is closed before the dialog state changes.
    ChatDropdownItem("🍁 Official Rate Card", {
        setMoreOpen(moreDelegate, false); setRateCardOpen(rateCardDialogOpenDelegate, true)
    })
    ChatDropdownItem("📊 Charts", {
        setMoreOpen(moreDelegate, false); setChartsOpen(chartsDialogOpenDelegate, true)
    })
    // Admin-only: Manage Rates & Timings
    if (isAdmin) {
        // Only admins see this entry, so this menu never raises adminRatesDialogOpenDelegate
        // for anyone else.
        ChatDropdownItem("👑 Manage Rates & Timings", {
            setMoreOpen(moreDelegate, false); setAdminRatesOpen(adminRatesDialogOpenDelegate, true)
        })
    }
    // Hidden only for admins without a profile-name callback
    if (!isAdmin || onUpdateProfileName != null) {
        // onUpdateProfileName is not invoked here. It only decides whether the entry is shown.
        ChatDropdownItem("👤 My Profile & Edit Name", {
            setMoreOpen(moreDelegate, false); setProfileDialogOpen(profileDialogOpenDelegate, true)
        })
    }
    // The menu closes before the check starts. The result arrives later through the callback
    // and reaches the user only as the update dialog or a toast.
    ChatDropdownItem("🚀 Check for Updates", {
        setMoreOpen(moreDelegate, false)
        ChatAppUpdateManager.checkForUpdate { update ->
            onUpdateCheckResult(ctx, updateDialogOpenDelegate, info = update)
        }
    })
    // The same entry runs onHeader for groups and one-to-one chats. Only the label differs.
    val headerLabel = if (isGroup) "Group info" else "View contact"
    ChatDropdownItem(headerLabel, { menuHeaderClick(onHeader, moreDelegate) })
    ChatDropdownItem("Search", {
        setMoreOpen(moreDelegate, false); setSearching(searchingDelegate, true)
    })
    // The label follows the muted value passed in, and this menu never changes it. After
    // onMute, a new value must come in to flip the label. Pin works the same way.
    ChatDropdownItem(if (muted) "Unmute" else "Mute", { menuMuteClick(onMute, moreDelegate) })
    ChatDropdownItem(if (chatPinned) "Unpin chat" else "Pin chat", { menuPinClick(onPinChat, moreDelegate) })
    ChatDropdownItem("Disappearing messages", {
        setMoreOpen(moreDelegate, false); setDisappearOpen(disappearOpenDelegate, true)
    })
    ChatDropdownItem("Export chat", { menuExportClick(onExport, moreDelegate) })
    // Call items
    ChatDropdownItem("Voice call", { menuVoiceCallClick(onVoiceCall, moreDelegate) })
    ChatDropdownItem("Video call", { menuVideoCallClick(onVideoCall, moreDelegate) })
    ChatDropdownItem("Copy call link", { menuCallLinkClick(onCallLink, moreDelegate) })
    // Block and Report appear only in one-to-one chats. Block opens a section with a divider
    // above it.
    if (!isGroup) {
        HorizontalDivider()
        ChatDropdownItem("Block", { menuBlockClick(onBlock, moreDelegate) })
        ChatDropdownItem("Report", { menuReportClick(onReport, moreDelegate) })
    }
    // Logout appears only when a callback is supplied, and it sits after its own divider.
    if (onLogout != null) {
        HorizontalDivider()
        ChatDropdownItem("Logout", { menuLogoutClick(onLogout, moreDelegate) })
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
private fun menuHeaderClick(onHeader: () -> Unit, moreDelegate: MutableState<Boolean>) {
    setMoreOpen(moreDelegate, false); onHeader()
}

private fun menuMuteClick(onMute: () -> Unit, moreDelegate: MutableState<Boolean>) {
    setMoreOpen(moreDelegate, false); onMute()
}

private fun menuPinClick(onPinChat: () -> Unit, moreDelegate: MutableState<Boolean>) {
    setMoreOpen(moreDelegate, false); onPinChat()
}

private fun menuExportClick(onExport: () -> Unit, moreDelegate: MutableState<Boolean>) {
    setMoreOpen(moreDelegate, false); onExport()
}

private fun menuVoiceCallClick(onVoiceCall: () -> Unit, moreDelegate: MutableState<Boolean>) {
    setMoreOpen(moreDelegate, false); onVoiceCall()
}

private fun menuVideoCallClick(onVideoCall: () -> Unit, moreDelegate: MutableState<Boolean>) {
    setMoreOpen(moreDelegate, false); onVideoCall()
}

private fun menuCallLinkClick(onCallLink: () -> Unit, moreDelegate: MutableState<Boolean>) {
    setMoreOpen(moreDelegate, false); onCallLink()
}

private fun menuBlockClick(onBlock: () -> Unit, moreDelegate: MutableState<Boolean>) {
    setMoreOpen(moreDelegate, false); onBlock()
}

private fun menuReportClick(onReport: () -> Unit, moreDelegate: MutableState<Boolean>) {
    setMoreOpen(moreDelegate, false); onReport()
}

private fun menuLogoutClick(onLogout: () -> Unit, moreDelegate: MutableState<Boolean>) {
    setMoreOpen(moreDelegate, false); onLogout()
}
