/*
 * Draws the composer row shown while a voice note records, and holds no state of its own. The
 * caller passes seconds, locked, cancelArmed and levels on each recomposition, and the two
 * callbacks go straight to buttons. From left to right the row shows a red dot, the elapsed time,
 * and a waveform that takes the spare width. The row then ends with either a cancel hint or, once
 * locked is true, Delete and Send buttons.
 */
package com.norneren.chat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norneren.chat.ui.theme.emerald
import com.norneren.chat.ui.theme.onSurface
import com.norneren.chat.ui.theme.textMuted

/**
 * The composer's row while a voice note records: red dot and elapsed time, the live levels, and
 * either the slide-to-cancel hint (still held) or, once locked, Delete and Send.
 */
@Composable
fun VoiceRecordBar(
    seconds: Int,
    locked: Boolean,
    cancelArmed: Boolean,
    levels: List<Float>,
    onSend: () -> Unit,
    onCancel: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().padding(start = 12.dp, top = 6.dp, end = 6.dp, bottom = 12.dp).height(48.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(10.dp).clip(CircleShape).background(Color(0xFFDC2626)))
        // Minutes are not padded and seconds are padded to two digits. For example, 75 gives
        // "1:15", 5 gives "0:05" and 600 gives "10:00".
        Text("%d:%02d".format(seconds / 60, seconds % 60), color = onSurface, fontSize = 15.sp, modifier = Modifier.padding(horizontal = 8.dp))
        // weight(1f) gives the waveform all width the dot, timer and trailing part leave free, and
        // spacedBy with Alignment.End packs the bars against the right edge, so a short list grows
        // leftward from there. At most 32 bars are drawn. Each level is a fraction of this row's
        // height, clamped to 0.1..1: a level of 0 still draws a tenth-height stub, and 1.5 is
        // capped at full height.
        Row(
            Modifier.weight(1f).fillMaxHeight().padding(vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp, Alignment.End),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The latest levels, newest on the right.
            levels.takeLast(32).forEach { level ->
                Box(Modifier.width(3.dp).fillMaxHeight(level.coerceIn(0.1f, 1f)).clip(RoundedCornerShape(1.dp)).background(emerald))
            }
        }
        // Locked, the hint text is replaced by two buttons.
        if (locked) {
            // Delete calls onCancel, so discarding a locked recording takes the same callback as
            // cancelling.
            IconButton(onClick = onCancel) { Icon(Icons.Default.Delete, "Delete recording", tint = textMuted) }
            IconButton(onClick = onSend) { Icon(Icons.AutoMirrored.Filled.Send, "Send voice note", tint = emerald) }
        } else {
            // Unlocked, only this text shows the gesture state: cancelArmed switches both the
            // wording and the colour, to the same red as the dot.
            Text(
                if (cancelArmed) "Release to cancel" else "\u2039 Slide to cancel",
                color = if (cancelArmed) Color(0xFFDC2626) else textMuted, fontSize = 13.sp,
                modifier = Modifier.padding(horizontal = 8.dp),
            )
        }
    }
}
