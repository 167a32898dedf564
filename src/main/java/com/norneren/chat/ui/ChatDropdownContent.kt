package com.norneren.chat.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.norneren.chat.data.AppUpdateInfo
import com.norneren.chat.util.ChatAppUpdateManager

/**
 * Content of the chat thread's overflow dropdown menu. Every item closes
 * the menu (`moreDelegate`) before running its action.
 */
internal class ChatDropdownContent(
    private val isAdmin: Boolean,
    private val onUpdateProfileName: ((String) -> Unit)?,
    private val ctx: Context,
    private val isGroup: Boolean,
    private val onHeader: () -> Unit,
    private val muted: Boolean,
    private val onMute: () -> Unit,
    private val chatPinned: Boolean,
    private val onPinChat: () -> Unit,
    private val onExport: () -> Unit,
    private val onVoiceCall: () -> Unit,
    private val onVideoCall: () -> Unit,
    private val onCallLink: () -> Unit,
    private val onBlock: () -> Unit,
    private val onReport: () -> Unit,
    private val onLogout: (() -> Unit)?,
    private val moreDelegate: MutableState<Boolean>,
    private val rateCardDialogOpenDelegate: MutableState<Boolean>,
    private val chartsDialogOpenDelegate: MutableState<Boolean>,
    private val adminRatesDialogOpenDelegate: MutableState<Boolean>,
    private val profileDialogOpenDelegate: MutableState<Boolean>,
    private val updateDialogOpenDelegate: MutableState<AppUpdateInfo?>,
    private val searchingDelegate: MutableState<Boolean>,
    private val disappearOpenDelegate: MutableState<Boolean>,
) : (ColumnScope, Composer, Int) -> Unit {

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
            chatThreadScreenLambda91(dialogState, info)
        } else {
            // Runs from a click callback outside composition, so the Context comes from the
            // constructor rather than from the composition.
            Toast.makeText(
                context,
                "You're using the latest version (v1.0.97) \u2714\uFE0F",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    override fun invoke(
        scope: ColumnScope,
        composer: Composer,
        changed: Int,
    ) {
        // When the caller's arguments are unchanged and the composer allows skipping, the earlier
        // output is reused instead of emitting every item again.
        if ((changed and 0x11) == 0x10 && composer.skipping) {
            // Skipping to the group end before returning keeps the composer's group balanced.
            composer.skipToGroupEnd()
            return
        }
        // Paired with traceEventEnd at the end of this method. The early return above happens
        // before the start, so no trace section is left open.
        if (androidx.compose.runtime.isTraceInProgress()) {
            androidx.compose.runtime.traceEventStart(
                -2005683685, changed, -1,
                "com.norneren.chat.ui.ChatThreadScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ChatThread.kt:630)"
            )
        }
        // Dialog items set moreDelegate to false first, then raise their own dialog flag. The menu
        // is closed before the dialog state changes.
        ChatDropdownItem("🍁 Official Rate Card", {
            chatThreadScreenLambda107(moreDelegate, false); chatThreadScreenLambda79(rateCardDialogOpenDelegate, true)
        }, modifier = androidx.compose.ui.Modifier, showDivider = false, composer = composer, changed = 54, i = 12)
        ChatDropdownItem("📊 Charts", {
            chatThreadScreenLambda107(moreDelegate, false); chatThreadScreenLambda82(chartsDialogOpenDelegate, true)
        }, modifier = androidx.compose.ui.Modifier, showDivider = false, composer = composer, changed = 54, i = 12)
        // Admin-only: Manage Rates & Timings
        if (isAdmin) {
            // Only admins see this entry, so this menu never raises adminRatesDialogOpenDelegate
            // for anyone else.
            ChatDropdownItem("👑 Manage Rates & Timings", {
                chatThreadScreenLambda107(moreDelegate, false); chatThreadScreenLambda85(adminRatesDialogOpenDelegate, true)
            }, modifier = androidx.compose.ui.Modifier, showDivider = false, composer = composer, changed = 54, i = 12)
        }
        // Hidden only for admins without a profile-name callback
        if (!isAdmin || onUpdateProfileName != null) {
            // onUpdateProfileName is not invoked here. It only decides whether the entry is shown.
            ChatDropdownItem("👤 My Profile & Edit Name", {
                chatThreadScreenLambda107(moreDelegate, false); chatThreadScreenLambda88(profileDialogOpenDelegate, true)
            }, modifier = androidx.compose.ui.Modifier, showDivider = false, composer = composer, changed = 54, i = 12)
        }
        // The menu closes before the check starts. The result arrives later through the callback
        // and reaches the user only as the update dialog or a toast.
        ChatDropdownItem("🚀 Check for Updates", {
            chatThreadScreenLambda107(moreDelegate, false)
            ChatAppUpdateManager.checkForUpdate { update ->
                onUpdateCheckResult(ctx, updateDialogOpenDelegate, info = update)
            }
        }, modifier = androidx.compose.ui.Modifier, showDivider = false, composer = composer, changed = 6, i = 12)
        // The same entry runs onHeader for groups and one-to-one chats. Only the label differs.
        val headerLabel = if (isGroup) "Group info" else "View contact"
        ChatDropdownItem(headerLabel, { menuHeaderClick(onHeader, moreDelegate) }, modifier = androidx.compose.ui.Modifier, showDivider = false, composer = composer, changed = 0, i = 12)
        ChatDropdownItem("Search", {
            chatThreadScreenLambda107(moreDelegate, false); chatThreadScreenLambda101(searchingDelegate, true)
        }, modifier = androidx.compose.ui.Modifier, showDivider = false, composer = composer, changed = 54, i = 12)
        // The label follows the muted value passed in, and this class never changes it. After
        // onMute, a new value must come in to flip the label. Pin works the same way.
        ChatDropdownItem(if (muted) "Unmute" else "Mute", { menuMuteClick(onMute, moreDelegate) }, modifier = androidx.compose.ui.Modifier, showDivider = false, composer = composer, changed = 0, i = 12)
        ChatDropdownItem(if (chatPinned) "Unpin chat" else "Pin chat", { menuPinClick(onPinChat, moreDelegate) }, modifier = androidx.compose.ui.Modifier, showDivider = false, composer = composer, changed = 0, i = 12)
        ChatDropdownItem("Disappearing messages", {
            chatThreadScreenLambda107(moreDelegate, false); chatThreadScreenLambda134(disappearOpenDelegate, true)
        }, modifier = androidx.compose.ui.Modifier, showDivider = false, composer = composer, changed = 54, i = 12)
        ChatDropdownItem("Export chat", { menuExportClick(onExport, moreDelegate) }, modifier = androidx.compose.ui.Modifier, showDivider = false, composer = composer, changed = 6, i = 12)
        // Call items
        ChatDropdownItem("Voice call", { menuVoiceCallClick(onVoiceCall, moreDelegate) }, modifier = androidx.compose.ui.Modifier, showDivider = false, composer = composer, changed = 6, i = 12)
        ChatDropdownItem("Video call", { menuVideoCallClick(onVideoCall, moreDelegate) }, modifier = androidx.compose.ui.Modifier, showDivider = false, composer = composer, changed = 6, i = 12)
        ChatDropdownItem("Copy call link", { menuCallLinkClick(onCallLink, moreDelegate) }, modifier = androidx.compose.ui.Modifier, showDivider = false, composer = composer, changed = 6, i = 12)
        // Block and Report appear only in one-to-one chats. Block opens a section with a divider
        // above it.
        if (!isGroup) {
            ChatDropdownItem("Block", { menuBlockClick(onBlock, moreDelegate) }, showDivider = true, modifier = androidx.compose.ui.Modifier, composer = composer, changed = 3078, i = 4)
            ChatDropdownItem("Report", { menuReportClick(onReport, moreDelegate) }, modifier = androidx.compose.ui.Modifier, showDivider = false, composer = composer, changed = 6, i = 12)
        }
        // Logout appears only when a callback is supplied, and it sits after its own divider.
        if (onLogout != null) {
            ChatDropdownItem("Logout", { menuLogoutClick(onLogout, moreDelegate) }, showDivider = true, modifier = androidx.compose.ui.Modifier, composer = composer, changed = 3078, i = 4)
        }
        if (androidx.compose.runtime.isTraceInProgress()) {
            androidx.compose.runtime.traceEventEnd()
        }
    }

    /**
     * Each helper below closes the menu first and then runs its callback. New items should keep
     * that order.
     */
    private fun menuHeaderClick(onHeader: () -> Unit, moreDelegate: MutableState<Boolean>) {
        chatThreadScreenLambda107(moreDelegate, false); onHeader()
    }

    private fun menuMuteClick(onMute: () -> Unit, moreDelegate: MutableState<Boolean>) {
        chatThreadScreenLambda107(moreDelegate, false); onMute()
    }

    private fun menuPinClick(onPinChat: () -> Unit, moreDelegate: MutableState<Boolean>) {
        chatThreadScreenLambda107(moreDelegate, false); onPinChat()
    }

    private fun menuExportClick(onExport: () -> Unit, moreDelegate: MutableState<Boolean>) {
        chatThreadScreenLambda107(moreDelegate, false); onExport()
    }

    private fun menuVoiceCallClick(onVoiceCall: () -> Unit, moreDelegate: MutableState<Boolean>) {
        chatThreadScreenLambda107(moreDelegate, false); onVoiceCall()
    }

    private fun menuVideoCallClick(onVideoCall: () -> Unit, moreDelegate: MutableState<Boolean>) {
        chatThreadScreenLambda107(moreDelegate, false); onVideoCall()
    }

    private fun menuCallLinkClick(onCallLink: () -> Unit, moreDelegate: MutableState<Boolean>) {
        chatThreadScreenLambda107(moreDelegate, false); onCallLink()
    }

    private fun menuBlockClick(onBlock: () -> Unit, moreDelegate: MutableState<Boolean>) {
        chatThreadScreenLambda107(moreDelegate, false); onBlock()
    }

    private fun menuReportClick(onReport: () -> Unit, moreDelegate: MutableState<Boolean>) {
        chatThreadScreenLambda107(moreDelegate, false); onReport()
    }

    private fun menuLogoutClick(onLogout: () -> Unit, moreDelegate: MutableState<Boolean>) {
        chatThreadScreenLambda107(moreDelegate, false); onLogout()
    }
}
