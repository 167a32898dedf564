/*
 * Builds the body of the schedule dialog. It shows two preset rows and a custom picker row, and
 * each one sends the trimmed draft at a chosen time through onSendRich. A preset turns its value
 * into an ISO-8601 instant string. The picker row hands off to pickDateTime and sends the string
 * it gets back. When the draft is not blank, each path clears the draft, the reply target and the
 * silent flag, then sets scheduleOpen to false. When the draft is blank, it only closes the
 * dialog.
 */
package com.norneren.chat.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norneren.chat.data.ChatMessage
import com.norneren.chat.ui.theme.emerald
import com.norneren.chat.ui.theme.onSurface
import com.norneren.chat.ui.theme.textMuted
import java.time.Instant

/** Body of the schedule dialog: preset send times plus a custom date/time picker. */
internal class ScheduleSheetContent(
    private val ctx: Context,
    private val draft: MutableState<String>,
    private val onSendRich: (String, String?, Boolean, String) -> Unit,
    private val onDraftChange: (String) -> Unit,
    private val replyTo: MutableState<ChatMessage?>,
    private val silentSend: MutableState<Boolean>,
    private val scheduleOpen: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        Column {
            Text(
                text = "Pick when to send this message.",
                color = textMuted,
                fontSize = 13.sp,
            )
            Spacer(Modifier.height(8.dp))
            // Each preset pairs a label with a millisecond value. tomorrowNine() is evaluated on
            // every recomposition, and its result also serves as a remember key below.
            for ((label, at) in listOf("In 1 hour" to 3600000L, "Tomorrow 9:00" to tomorrowNine())) {
                // The lambda is rebuilt when the draft state, the preset value or either callback
                // changes. replyTo, silentSend and scheduleOpen are read through .value inside it,
                // so their values at click time are used.
                val onClick = remember(draft, at, onSendRich, onDraftChange) {
                    {
                        val text = draft.value.trim()
                        // A draft that is blank after trimming sends nothing. Control falls
                        // through and the dialog still closes.
                        if (text.isNotEmpty()) {
                            // Small values are offsets from now, larger ones are absolute epoch millis.
                            val iso = Instant.ofEpochMilli(
                                if (at < 10000000000L) at + System.currentTimeMillis() else at
                            ).toString()
                            // Example for "In 1 hour": 3600000 is below the threshold. If the
                            // clock reads 1700000000000 ms, the instant becomes 1700003600000 ms,
                            // and Instant.toString renders it as an ISO-8601 UTC string.
                            onSendRich(text, replyTo.value?.id, silentSend.value, iso)
                            // Clearing happens only after a successful call site hands off the
                            // text. The local state and the onDraftChange listener are both reset
                            // so they stay in step.
                            draft.value = ""
                            onDraftChange("")
                            replyTo.value = null
                            silentSend.value = false
                        }
                        // This sits outside the emptiness check, so the dialog closes whether or
                        // not anything was sent.
                        scheduleOpen.value = false
                    }
                }
                Text(
                    label,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = onClick)
                        .padding(vertical = 10.dp),
                    color = onSurface,
                )
            }
            // The keys mirror the preset rows, with ctx added because pickDateTime needs it.
            val onPickClick = remember(ctx, draft, onSendRich, onDraftChange) {
                {
                    // draft is read when this callback runs, not when the picker opens. The iso
                    // string is passed to onSendRich unchanged, with no offset handling.
                    pickDateTime(ctx) { iso ->
                        val text = draft.value.trim()
                        if (text.isNotEmpty()) {
                            onSendRich(text, replyTo.value?.id, silentSend.value, iso)
                            draft.value = ""
                            onDraftChange("")
                            replyTo.value = null
                            silentSend.value = false
                        }
                        // As with the presets, the dialog closes even when nothing was sent. This
                        // happens only once the callback runs.
                        scheduleOpen.value = false
                    }
                }
            }
            Text(
                text = "Pick date & time…",
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onPickClick)
                    .padding(vertical = 10.dp),
                color = emerald,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
