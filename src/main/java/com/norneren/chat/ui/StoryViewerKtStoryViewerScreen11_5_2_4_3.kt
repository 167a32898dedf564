package com.norneren.chat.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

class StoryViewerKtStoryViewerScreen11_5_2_4_3(
    private val menuDelegate: MutableState<Boolean>,
    private val confirmDeleteDelegate: MutableState<Boolean>
) : Function3<ColumnScope, Composer, Int, Unit> {
    /**
     * Dropdown item that starts the delete flow for the current story.
     */
    override fun invoke(scope: ColumnScope, composer: Composer, changed: Int) {
        // When the changed flags mark the inputs as unchanged and the composer allows skipping,
        // the whole body is skipped.
        if (changed and 17 == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -1188831785,
                changed,
                -1,
                "com.norneren.chat.ui.StoryViewerScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (StoryViewer.kt:284)"
            )
        }
        val text = `ComposableSingletons$StoryViewerKt`.`lambda-2`
        composer.startReplaceGroup(-371997770)
        // Remembered click handler: closes the menu and opens the delete confirmation.
        var onClick = composer.rememberedValue()
        // The handler is built only on first composition and then reused, because it captures only
        // the two state holders.
        if (onClick === Composer.Empty) {
            // The menu is closed before the delete confirmation is shown, so both are never open
            // together.
            onClick = {
                storyViewerScreenLambda20(menuDelegate, false)
                storyViewerScreenLambda23(confirmDeleteDelegate, true)
            }
            composer.updateRememberedValue(onClick)
        }
        composer.endReplaceGroup()
        @Suppress("UNCHECKED_CAST")
        DropdownMenuItem(text, onClick as () -> Unit, null, null, null, false, null, null, null, composer, 54, 508)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
