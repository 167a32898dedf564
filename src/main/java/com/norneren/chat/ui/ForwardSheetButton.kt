/*
 * Draws a text button labelled Cancel whose click sets the shared forwardMsg state back to null.
 */
package com.norneren.chat.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.norneren.chat.data.ChatMessage

@Composable
internal fun ForwardSheetButton(forwardMsg: MutableState<ChatMessage?>) {
    TextButton(
        onClick = { forwardMsg.value = null },
        content = { Text("Cancel") },
    )
}
