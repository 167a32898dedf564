package com.norneren.chat.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norneren.chat.ui.theme.emerald
import com.norneren.chat.ui.theme.onSurface
import com.norneren.chat.ui.theme.textMuted

// Interim, so the chat composer (Composer.kt) compiles before the media work (issue F) brings its
// emoji, GIF and voice pieces: delete this file when those land.

@Composable
internal fun EmojiPickerPanel(onPick: (String) -> Unit) {
    LazyRow(Modifier.fillMaxWidth().padding(8.dp)) {
        items(listOf("😀", "😂", "😍", "😢", "😮", "👍", "🙏", "❤️", "🎉", "🔥")) { e -> Text(e, Modifier.clickable { onPick(e) }.padding(6.dp), fontSize = 24.sp) }
    }
}

@Composable
internal fun GifPickerPanel(onSelect: (url: String, title: String) -> Unit) {
    Text("GIFs are not available yet", Modifier.padding(12.dp), color = textMuted)
}

@Composable
internal fun VoiceRecordBar(seconds: Int, locked: Boolean, cancelArmed: Boolean, levels: List<Float>, onSend: () -> Unit, onCancel: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("🎙 %d:%02d".format(seconds / 60, seconds % 60), Modifier.weight(1f), color = if (cancelArmed) textMuted else onSurface)
        if (locked) {
            TextButton(onCancel) { Text("Cancel", color = textMuted) }
            TextButton(onSend) { Text("Send", color = emerald) }
        }
    }
}

internal suspend fun AwaitPointerEventScope.voiceMicGesture(
    haptics: HapticFeedback, onStart: () -> Unit, onCancelHint: (Boolean) -> Unit, onLock: () -> Unit,
    onEnd: (send: Boolean) -> Unit, dragging: MutableState<Boolean>, dx: MutableFloatState, dy: MutableFloatState,
) = voiceMicButtonGesture(haptics, onStart, onCancelHint, onLock, onEnd, dragging, dx, dy)
