package com.norneren.chat.ui

import androidx.compose.runtime.Composer
import com.norneren.chat.CallEngine
import com.norneren.chat.data.ActiveCall

/** Re-runs the call screen with the arguments it was first composed with. */
class CallScreenRestart(
    val call: ActiveCall,
    val engine: CallEngine,
    val leadingFlag: Boolean,
    val onLeadingAction: () -> Unit,
    val onFirstToggle: (Boolean) -> Unit,
    val onSecondToggle: (Boolean) -> Unit,
    val onThirdToggle: (Boolean) -> Unit,
    val onFirstAction: () -> Unit,
    val onSecondAction: () -> Unit,
    val onThirdAction: () -> Unit,
    val onFourthAction: () -> Unit,
    val trailingFlag: Boolean,
    val changed: Int,
    val changedHigh: Int,
    val defaults: Int
) : (Composer, Int) -> Unit {

    /**
     * The captured arguments and the changed, changedHigh and defaults values are passed back as
     * stored; only composer and changedFlags are new.
     */
    override fun invoke(composer: Composer, changedFlags: Int) {
        return restartCallScreen(
            call, engine, leadingFlag, onLeadingAction, onFirstToggle, onSecondToggle, onThirdToggle,
            onFirstAction, onSecondAction, onThirdAction, onFourthAction, trailingFlag,
            changed, changedHigh, defaults, composer, changedFlags
        )
    }
}
