/*
 * Builds a chat message composer as a stack of panels: an optional reply preview, an attachment
 * sheet, an @mention list, the input row (or a voice bar while recording), a hold-to-record mic,
 * and an emoji, GIF or sticker picker below. The caller owns the draft text and all recording
 * state. The composer keeps only which panel is open and the field's caret. Each edit goes out
 * through onDraftChange and comes back as the new draft. The mention list is derived from that
 * draft by mentionSuffix, and a pick rewrites it through replaceMention.
 */
package com.norneren.chat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.Composable
import com.norneren.chat.data.ChatMessage
import com.norneren.chat.data.StickerPack
import com.norneren.chat.data.User
import com.norneren.chat.ui.theme.LocalNorneRenColors
import com.norneren.chat.ui.theme.chipBg
import com.norneren.chat.ui.theme.emerald
import com.norneren.chat.ui.theme.onSurface
import com.norneren.chat.ui.theme.pageBg
import com.norneren.chat.ui.theme.textMuted

/**
 * Recording progress (duration, lock, cancel hint, levels) is only displayed here. Starting,
 * ending, locking and sending a recording are reported through the voice callbacks, and the caller
 * must feed the resulting state back in.
 */
@Composable
fun ChatComposer(
    draft: String,
    onDraftChange: (String) -> Unit,
    message: ChatMessage?,
    onCancelReply: () -> Unit,
    mentionCandidates: List<User>,
    isRecording: Boolean,
    recordDuration: Int,
    voiceLocked: Boolean,
    voiceCancelling: Boolean,
    voiceLevels: List<Float>,
    onSendText: () -> Unit,
    onAttach: (AttachKind) -> Unit,
    onGif: (String, String) -> Unit,
    onStickerSelect: (String) -> Unit = {},
    onVoiceStart: () -> Unit,
    onVoiceEnd: (stop: Boolean) -> Unit,
    onVoiceLock: () -> Unit,
    onVoiceCancelHint: (Boolean) -> Unit,
    onVoiceLockedSend: () -> Unit,
    onVoiceLockedCancel: () -> Unit,
    silentSend: Boolean = false,
    onSilentToggle: (Boolean) -> Unit = {},
    onSchedule: () -> Unit = {},
    viewOnce: Boolean = false,
    onViewOnce: (Boolean) -> Unit = {},
    stickerPacks: List<StickerPack> = emptyList(),
    stickersLoading: Boolean = false,
    onManageStickers: () -> Unit = {},
    showGameButton: Boolean = true
) {
    // Local panel state, lost if the composer leaves composition. The attach and emoji buttons
    // reset each other, so the attach sheet and the emoji picker are not open together after a tap
    // on either.
    var attachOpen by remember { mutableStateOf(false) }
    var picker by remember { mutableStateOf(PickerTab.None) }
    // The field's caret and selection; a draft changed from outside (a mention picked, an emoji
    // inserted) puts the caret at its end.
    var field by remember { mutableStateOf(TextFieldValue(draft)) }
    // When the caller's draft differs from the field's text, the field is rebuilt with the caret
    // at the end. For example, field "hi" with the caret at 1 and draft "hi 😀" gives a caret at 5,
    // because the emoji takes two chars. The field state itself is not updated until the next user
    // edit.
    val fieldValue = if (field.text == draft) field else TextFieldValue(draft, TextRange(draft.length))
    // Recomputed only when the draft changes. A null result hides the mention list entirely.
    val mentionQuery = remember(draft) { mentionSuffix(draft) }
    // A bare "@" gives an empty query, which matches every candidate. Otherwise a candidate
    // matches by case-insensitive substring on full name, username or public id. Only the first 6
    // matches in candidate order are kept.
    val mentionResults = remember(mentionQuery, mentionCandidates) {
        if (mentionQuery == null) emptyList()
        else mentionCandidates
            .filter {
                mentionQuery.isBlank() || it.fullName.contains(mentionQuery, true) ||
                    it.username.contains(mentionQuery, true) || it.publicId.contains(mentionQuery, true)
            }
            .take(6)
    }

    Column(modifier = Modifier.fillMaxWidth().background(pageBg)) {
        // Reply preview
        if (message != null) {
            Row(
                modifier = Modifier.fillMaxWidth().background(chipBg).padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.AutoMirrored.Filled.Reply, null, tint = emerald, modifier = Modifier.size(18.dp))
                Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
                    Text(
                        "Replying to " + (if (message.mine) "you" else message.senderName),
                        color = emerald,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        quotePreview(message),
                        color = textMuted,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                IconButton(onClick = onCancelReply) { Icon(Icons.Default.Close, "Cancel reply", tint = textMuted) }
            }
        }

        // Attachment sheet; GIF and sticker choices open the picker instead.
        if (attachOpen && !isRecording) {
            AttachSheet(viewOnce, onViewOnce) { kind ->
                attachOpen = false
                // GIF and sticker choices switch the local picker and never reach onAttach. Every
                // other kind is passed to the caller after the sheet closes.
                if (kind == AttachKind.Gif) picker = PickerTab.Gif
                else if (kind == AttachKind.Sticker) picker = PickerTab.Sticker
                else onAttach(kind)
            }
        }

        // @mentions autocomplete
        if (mentionQuery != null && !isRecording) {
            Column(modifier = Modifier.fillMaxWidth().background(chipBg).padding(vertical = 4.dp)) {
                Text(
                    "@all  Notify everyone",
                    color = emerald,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onDraftChange(replaceMention(draft, "all")) }
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                )
                mentionResults.forEach { u ->
                    val h = u.username.ifBlank { u.publicId }
                    Text(
                        "@$h  ${u.fullName}",
                        color = onSurface,
                        fontSize = 14.sp,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onDraftChange(replaceMention(draft, u.username.ifBlank { u.publicId })) }
                            .padding(horizontal = 16.dp, vertical = 8.dp)
                    )
                }
            }
        }

        // While recording, the voice bar takes the input row's place. Sending and cancelling go
        // through the locked callbacks.
        // The mic sits after the row, in one place whether recording or not, so the hold gesture
        // that starts a recording lives on to its release (or slide); a locked recording hides it.
        Row(verticalAlignment = Alignment.CenterVertically) { Box(Modifier.weight(1f)) {
        // Only the contents of this weighted box swap. The mic box after it stays at the same
        // position in the row.
        if (isRecording) {
            VoiceRecordBar(
                seconds = recordDuration,
                locked = voiceLocked,
                cancelArmed = voiceCancelling,
                levels = voiceLevels,
                onSend = onVoiceLockedSend,
                onCancel = onVoiceLockedCancel
            )
        } else {
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 6.dp, top = 6.dp, end = 6.dp, bottom = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Opening the sheet clears the picker, and closing it leaves the picker as it was
                // (None).
                IconButton(
                    onClick = {
                        attachOpen = !attachOpen
                        if (attachOpen) picker = PickerTab.None
                    },
                    modifier = Modifier.size(42.dp)
                ) {
                    Icon(
                        Icons.Default.Add,
                        "Attach",
                        tint = if (attachOpen) emerald else Color(0xFF667781),
                        modifier = Modifier.size(26.dp)
                    )
                }
                // This toggles the emoji picker off if it is already showing emoji. From the GIF
                // or sticker tab it switches to emoji instead.
                IconButton(
                    onClick = {
                        picker = if (picker == PickerTab.Emoji) PickerTab.None else PickerTab.Emoji
                        attachOpen = false
                    },
                    modifier = Modifier.size(42.dp)
                ) {
                    Icon(
                        Icons.Default.EmojiEmotions,
                        "Emoji",
                        tint = if (picker == PickerTab.Emoji) emerald else Color(0xFF667781),
                        modifier = Modifier.size(24.dp)
                    )
                }
                // Game invite
                if (showGameButton) IconButton(
                    onClick = { attachOpen = false; picker = PickerTab.None; onAttach(AttachKind.Game) },
                    modifier = Modifier.size(42.dp)
                ) { Text("🎮", fontSize = 22.sp) }

                BasicTextField(
                    value = fieldValue,
                    onValueChange = { field = it; onDraftChange(it.text) },
                    textStyle = TextStyle(color = onSurface, fontSize = 16.sp, lineHeight = 22.sp),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                    keyboardActions = KeyboardActions(onSend = { onSendText() }),
                    maxLines = 6,
                    modifier = Modifier.weight(1f),
                    decorationBox = { inner ->
                        Box(
                            Modifier
                                .heightIn(min = 42.dp, max = 140.dp)
                                .clip(RoundedCornerShape(24.dp))
                                .background(LocalNorneRenColors.current.field)
                                .border(0.5.dp, LocalNorneRenColors.current.fieldBorder, RoundedCornerShape(24.dp))
                                .padding(horizontal = 14.dp, vertical = 10.dp)
                                .verticalScroll(rememberScrollState()),
                            contentAlignment = Alignment.CenterStart
                        ) {
                            // The placeholder checks for an empty draft, not a blank one. A draft
                            // of only spaces shows neither the placeholder nor the send buttons,
                            // but does show the mic.
                            if (draft.isEmpty()) Text("Type a message...", color = Color(0xFF8A8A8A), fontSize = 15.sp)
                            inner()
                        }
                    }
                )

                // Silent, schedule and send appear exactly when the mic below is hidden for a
                // non-blank draft. The two conditions are complements when not recording.
                if (!draft.isBlank()) {
                    // The toggle sends the inverted current flag. The caller stores it and passes
                    // it back as silentSend to change the tint.
                    IconButton(onClick = { onSilentToggle(!silentSend) }) {
                        Icon(Icons.Default.NotificationsOff, "Silent send", tint = if (silentSend) emerald else Color(0xFF667781), modifier = Modifier.size(20.dp))
                    }
                    IconButton(onClick = onSchedule) {
                        Icon(Icons.Default.Schedule, "Schedule message", tint = Color(0xFF667781), modifier = Modifier.size(24.dp))
                    }
                    IconButton(onClick = onSendText) { Icon(Icons.AutoMirrored.Filled.Send, "Send", tint = emerald) }
                }
            }
        }
        }
            // The mic is shown for a blank draft when idle, and for an unlocked recording. It is
            // hidden for a locked recording, where the bar's send and cancel take over, and
            // whenever the draft has text.
            if (draft.isBlank() && !(isRecording && voiceLocked)) Box(Modifier.padding(end = 6.dp, bottom = 6.dp)) {
                VoiceMicButton(onStart = onVoiceStart, onEnd = onVoiceEnd, onLock = onVoiceLock, onCancelHint = onVoiceCancelHint)
            }
        }

        // Each tab header highlights its own tab and makes only the other two clickable. The one
        // exception is the emoji tab, which also reselects itself, a no-op.
        when (picker) {
            PickerTab.Emoji -> Column(modifier = Modifier.fillMaxWidth().background(pageBg)) {
                Row(modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("Emoji", color = emerald, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.clickable { picker = PickerTab.Emoji })
                    Text("GIFs", color = textMuted, fontSize = 13.sp, modifier = Modifier.clickable { picker = PickerTab.Gif })
                    Text("Stickers", color = textMuted, fontSize = 13.sp, modifier = Modifier.clickable { picker = PickerTab.Sticker })
                }
                // The emoji is appended at the end of the draft, where the caret then stands. The
                // picker stays open for more picks.
                EmojiPickerPanel { emoji -> onDraftChange(draft + emoji) }
            }
            PickerTab.Gif -> Column(modifier = Modifier.fillMaxWidth().background(pageBg)) {
                Row(modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("Emoji", color = textMuted, fontSize = 13.sp, modifier = Modifier.clickable { picker = PickerTab.Emoji })
                    Text("GIFs", color = emerald, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    Text("Stickers", color = textMuted, fontSize = 13.sp, modifier = Modifier.clickable { picker = PickerTab.Sticker })
                }
                // Choosing a GIF closes the picker first, then hands the URL and title to the
                // caller.
                GifPickerPanel { url, title -> picker = PickerTab.None; onGif(url, title) }
            }
            PickerTab.Sticker -> Column(modifier = Modifier.fillMaxWidth().background(pageBg)) {
                Row(modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("Emoji", color = textMuted, fontSize = 13.sp, modifier = Modifier.clickable { picker = PickerTab.Emoji })
                    Text("GIFs", color = textMuted, fontSize = 13.sp, modifier = Modifier.clickable { picker = PickerTab.Gif })
                    Text("Stickers", color = emerald, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
                // Sticker picks go straight to onStickerSelect. Nothing here closes the picker
                // afterwards, unlike the GIF path.
                StickerTray(stickerPacks, stickersLoading, onStickerSelect, onManageStickers)
            }
            // With no tab chosen, nothing is drawn below the input row.
            PickerTab.None -> {}
        }
    }
}

private fun replaceMention(text: String, username: String): String {
    // Uses the last '@', the same one mentionSuffix inspects, so the replaced text is the query
    // being shown.
    val idx = text.lastIndexOf('@')
    // With no '@' the text comes back unchanged. While the list is visible, this branch is not
    // reached, because a query implies an '@'.
    if (idx < 0) return text
    // Everything after the last '@' is replaced, so "hi @sr" with "norneren" becomes "hi @norneren
    // ". Nothing else is lost because the picker only shows while mentionSuffix finds no
    // whitespace after that '@'. The trailing space ends the mention, so the next keystroke closes
    // the list.
    return text.substring(0, idx) + "@" + username + " "
}

/** The text after an @ at a word boundary (start/space) with no spaces yet, or null. */
private fun mentionSuffix(text: String): String? {
    // Only the final '@' matters: "a @b @c" gives "c".
    val at = text.lastIndexOf('@')
    if (at < 0) return null
    // An '@' glued to a preceding character, as in "mail@x", is not a mention and gives null. An
    // '@' at index 0 passes.
    if (at > 0 && !text[at - 1].isWhitespace()) return null
    // This may be empty: "hi @" gives "", which lists every candidate.
    val q = text.substring(at + 1)
    // Once a space or newline follows the query, as in "hi @sr x" (or after replaceMention's
    // trailing space), there is no query and the list closes.
    if (q.any { it.isWhitespace() }) return null
    return q
}

/**
 * The mic's state lives across gestures: a recording flag for the tint and running X/Y totals. All
 * three are handed, with the callbacks, to voiceMicButtonGesture for each press.
 */
@Composable
private fun VoiceMicButton(
    onStart: () -> Unit,
    onEnd: (stop: Boolean) -> Unit,
    onLock: () -> Unit,
    onCancelHint: (Boolean) -> Unit
) {
    val haptic = LocalHapticFeedback.current
    // Kept as Compose state so that a change made from the gesture code recolours the icon.
    val recording = remember { mutableStateOf(false) }
    val totalX = remember { mutableFloatStateOf(0f) }
    val totalY = remember { mutableFloatStateOf(0f) }
    Box(
        modifier = Modifier
            .size(48.dp)
            .pointerInput(Unit) {
                // awaitEachGesture runs the handler once per press, from first down to all
                // pointers up, then waits for the next press.
                awaitEachGesture { voiceMicButtonGesture(haptic, onStart, onCancelHint, onLock, onEnd, recording, totalX, totalY) }
            },
        contentAlignment = Alignment.Center
    ) {
        // The icon is red while the shared recording flag is set, grey otherwise.
        Icon(Icons.Default.Mic, "Hold to record", tint = Color(if (recording.value) 0xFFDC2626 else 0xFF667781), modifier = Modifier.size(22.dp))
    }
}

/**
 * Forwards both arguments unchanged to PollDialog.
 */
@Composable
fun PollComposeDialog(onDismiss: () -> Unit, onSend: (String, List<String>) -> Unit) = PollDialog(onDismiss, onSend)

/** Plain-text preview of a message for its reply-quote bubble. */
fun quotePreview(m: ChatMessage): String = when (m.type.uppercase()) {
    "VOICE", "AUDIO" -> "Voice"
    "IMAGE", "GIF"   -> "Photo"
    "VIDEO"          -> "Video"
    "VIDEO_NOTE"     -> "Video note"
    "DOCUMENT"       -> m.fileName?.takeIf { it.isNotBlank() } ?: "Document"
    "LOCATION"       -> "Location"
    "POLL"           -> "Poll"
    "STICKER"        -> if (m.content.isNotBlank()) m.content else "Sticker"
    else -> if (m.content.trim().let { it.startsWith("{") || it.startsWith("[") }) "Message" else m.content
}
