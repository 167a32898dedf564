/*
 * Renders a Cancel text button for the schedule dialog. Clicking it only sets the shared
 * scheduleOpen flag to false and touches nothing else. The draft is left as it is.
 */
package com.norneren.chat.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.norneren.chat.ui.theme.emerald

private val scheduleCancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Cancel", color = emerald)
}

/** Dismiss button of the schedule dialog; closes it without sending. */
internal class ScheduleOpenButton(
    private val scheduleOpen: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // With no remember keys, the click lambda is created once for this call site and reused on
        // later recompositions.
        val onClick = remember {
            {
                scheduleOpen.value = false
            }
        }
        TextButton(onClick = onClick, content = scheduleCancelLabel)
    }
}
