package com.norneren.chat.ui

import androidx.compose.runtime.Composable
import com.norneren.chat.CallEngine
import com.norneren.chat.data.ActiveCall

/** Re-runs the call screen with the arguments it was first composed with. */
@Composable
fun CallScreenRestart(
    call: ActiveCall,
    engine: CallEngine,
    leadingFlag: Boolean,
    onLeadingAction: () -> Unit,
    onFirstToggle: (Boolean) -> Unit,
    onSecondToggle: (Boolean) -> Unit,
    onThirdToggle: (Boolean) -> Unit,
    onFirstAction: () -> Unit,
    onSecondAction: () -> Unit,
    onThirdAction: () -> Unit,
    onFourthAction: () -> Unit,
    trailingFlag: Boolean,
) {
    // The captured arguments are passed back as stored.
    ActiveCallScreen(
        call, engine, leadingFlag, onLeadingAction, onFirstToggle, onSecondToggle, onThirdToggle,
        onFirstAction, onSecondAction, onThirdAction, onFourthAction, trailingFlag,
    )
}
