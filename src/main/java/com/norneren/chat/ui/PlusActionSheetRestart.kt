package com.norneren.chat.ui

import androidx.compose.runtime.Composer

/** Re-runs the plus action sheet with the arguments it was first composed with. */
class PlusActionSheetRestart(
    val visible: Boolean,
    val onDismiss: () -> Unit,
    val onScan: () -> Unit,
    val onEnterId: () -> Unit,
    val onNewChat: () -> Unit,
    val onNewGroup: () -> Unit,
    val onStatus: () -> Unit,
    val onFriends: () -> Unit,
    val changed: Int,
    val defaults: Int
) : (Composer, Int) -> Unit {

    /**
     * Only the composer and changedFlags come from the caller; every other argument is the value
     * captured when this was built.
     */
    override fun invoke(composer: Composer, changedFlags: Int) {
        return restartPlusActionSheet(
            visible, onDismiss, onScan, onEnterId, onNewChat, onNewGroup, onStatus, onFriends,
            changed, defaults, composer, changedFlags
        )
    }
}
