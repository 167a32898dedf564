/*
 * Renders a Cancel text button for the disappearing-messages dialog. Its only action sets the
 * shared MutableState flag passed in the constructor to false. The label lambda is a top-level
 * value, so every call reuses the same content.
 */
package com.norneren.chat.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.norneren.chat.ui.theme.emerald

private val disappearCancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Cancel", color = emerald)
}

/** Dismiss button of the disappearing-messages dialog. */
internal class DisappearOpenButton(
    private val disappearOpen: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // remember with no keys keeps one click lambda for this call site across recompositions,
        // so TextButton receives the same onClick each time.
        val onClick = remember {
            {
                disappearOpen.value = false
            }
        }
        TextButton(onClick = onClick, content = disappearCancelLabel)
    }
}
