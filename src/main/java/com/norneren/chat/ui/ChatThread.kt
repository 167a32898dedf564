/*
 * Builds the open-conversation screen. ChatThreadScreen keeps per-conversation UI state in
 * remembered holders keyed by conv.id, derives the visible messages from ShellState.messages, and
 * routes user actions to suspend helpers launched on a main-thread scope. The small setX helpers
 * let extracted pieces write those holders, and MessageRow draws one bubble with its gestures and
 * animations. For a one-to-one chat with info open, ContactInfo replaces the header, list and
 * composer. The dialogs are drawn after either branch, so they can open over both. Drafts, pinned
 * ids and wallpapers are written both to ShellState and to SharedPreferences.
 */
package com.norneren.chat.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norneren.chat.BuildConfig
import com.norneren.chat.Session
import com.norneren.chat.data.AppUpdateInfo
import com.norneren.chat.data.ChatMessage
import com.norneren.chat.data.Conversation
import com.norneren.chat.data.E2ee
import com.norneren.chat.data.User
import com.norneren.chat.ui.components.UserAvatar
import com.norneren.chat.ui.components.timeHm
import com.norneren.chat.ui.theme.LocalNorneRenColors
import com.norneren.chat.ui.theme.emerald
import com.norneren.chat.ui.theme.onSurface
import com.norneren.chat.ui.theme.teal
import com.norneren.chat.ui.theme.textMuted
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.util.Calendar
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// The thread screen's small state steps, named as its extracted pieces call them.
internal fun setRateCardOpen(rateCardOpen: MutableState<Boolean>, v: Boolean) { rateCardOpen.value = v }
internal fun setChartsOpen(chartsOpen: MutableState<Boolean>, v: Boolean) { chartsOpen.value = v }
internal fun setAdminRatesOpen(adminRatesOpen: MutableState<Boolean>, v: Boolean) { adminRatesOpen.value = v }
internal fun setProfileDialogOpen(profileDialogOpen: MutableState<Boolean>, v: Boolean) { profileDialogOpen.value = v }
internal fun setUpdateDialog(updateDialog: MutableState<AppUpdateInfo?>, info: AppUpdateInfo?) { updateDialog.value = info }
internal fun setDraftValue(draft: MutableState<String>, text: String) { draft.value = text }
internal fun setSearching(searching: MutableState<Boolean>, v: Boolean) { searching.value = v }
internal fun setMoreOpen(more: MutableState<Boolean>, v: Boolean) { more.value = v }
internal fun setReplyTo(replyTo: MutableState<ChatMessage?>, m: ChatMessage?) { replyTo.value = m }
internal fun setActionMsg(actionMsg: MutableState<ChatMessage?>, m: ChatMessage?) { actionMsg.value = m }
/**
 * getSelected is the only reader among these steps; every other step assigns a value.
 */
internal fun getSelected(selected: MutableState<Set<String>>): Set<String> = selected.value
internal fun setSelected(selected: MutableState<Set<String>>, ids: Set<String>) { selected.value = ids }
internal fun setDisappearOpen(disappearOpen: MutableState<Boolean>, v: Boolean) { disappearOpen.value = v }
internal fun setNewWhileUp(newWhileUp: MutableIntState, n: Int) { newWhileUp.intValue = n }

/** Epoch millis of tomorrow at 9:00 local time. */
internal fun tomorrowNine(): Long =
    LocalDateTime.now().toLocalDate().plusDays(1).atTime(LocalTime.of(9, 0)).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

/** Date, then time pickers; [onPicked] gets the chosen moment as an ISO instant. */
internal fun pickDateTime(ctx: Context, onPicked: (String) -> Unit) {
    // One Calendar, captured by both callbacks, starts at the current moment, so the pickers open
    // on today and the current time. Seconds are set to 0, while milliseconds keep their value
    // from creation.
    val c = Calendar.getInstance()
    // The time picker opens only from the date picker's callback, so cancelling the date step
    // never asks for a time and never calls onPicked. The final true on the time picker selects
    // 24-hour mode.
    DatePickerDialog(ctx, { _, y, mo, d ->
        TimePickerDialog(ctx, { _, h, mi ->
            c.set(y, mo, d, h, mi, 0)
            // The zero-based month from DatePickerDialog matches Calendar's own numbering.
            // toInstant().toString() gives an ISO-8601 UTC string ending in Z, with the device
            // zone already applied.
            onPicked(c.toInstant().toString())
        }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show()
    }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show()
}

/**
 * The reactions offered in the action dialog, in display order.
 */
private val REACTIONS = listOf("❤️", "👍", "😂", "😮", "😢", "🙏")
private val QUICK_REPLIES = listOf("👍", "OK", "Thanks!", "On my way")
/**
 * Pairs of seconds and label. 0 turns the timer off and 86_400 is one day.
 */
private val DISAPPEAR_CHOICES = listOf(0 to "Off", 86_400 to "24 hours", 604_800 to "7 days", 7_776_000 to "90 days")
/**
 * An empty value is the Default choice. Picking it removes the stored preference and clears
 * conv.wallpaper.
 */
private val WALLPAPERS = listOf("" to "Default", "#FFE7F6EC" to "Mint", "#FFE3F2FD" to "Sky", "#FFFFF3E0" to "Sand", "#FF1E1E1E" to "Night")
/**
 * Values are sent as notifSound. ContactInfo maps conv.notifSound back to these labels.
 */
private val NOTIF_SOUNDS = listOf("default" to "Default", "chime" to "Chime", "none" to "Silent")
/**
 * Codes are stored in ShellState.reportReason and passed to reportUser. The labels are only shown.
 */
private val REPORT_REASONS = listOf("SPAM" to "Spam", "HARASSMENT" to "Harassment", "INAPPROPRIATE" to "Inappropriate content", "FAKE" to "Fake account", "OTHER" to "Other")

/**
 * A known value gets its label, any other positive count shows as raw seconds, and zero or
 * negative shows Off. E.g. 604_800 gives "7 days", 3_600 gives "3600s" and -5 gives "Off".
 */
private fun disappearLabel(sec: Int) = DISAPPEAR_CHOICES.firstOrNull { it.first == sec }?.second ?: if (sec > 0) "${sec}s" else "Off"

/**
 * The open chat: header with its menu, pinned message, search and multi-select bars, the messages,
 * quick replies and the composer, with the message actions and the chat's dialogs. The media and
 * call callbacks belong to their areas; [matkaDialogs] shows the betting dialogs the menu raises.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ChatThreadScreen(
    st: ShellState,
    session: Session,
    conv: Conversation,
    themePrefs: SharedPreferences,
    pinPrefs: SharedPreferences,
    hidePrefs: SharedPreferences,
    isPlayerRole: Boolean,
    officialBookieConv: Conversation?,
    onBack: () -> Unit,
    onVoiceCall: () -> Unit = {},
    onVideoCall: () -> Unit = {},
    onCallLink: () -> Unit = {},
    onAttach: (AttachKind) -> Unit = {},
    onGif: (String, String) -> Unit = { _, _ -> },
    onSendRich: (String, String?, Boolean, String) -> Unit = { _, _, _, _ -> },
    onSticker: (String) -> Unit = {},
    onVoiceStart: () -> Unit = {},
    onVoiceEnd: (Boolean) -> Unit = {},
    onVoiceLock: () -> Unit = {},
    onVoiceCancelHint: (Boolean) -> Unit = {},
    onVoiceLockedSend: () -> Unit = {},
    onVoiceLockedCancel: () -> Unit = {},
    onOpenMedia: (ChatMessage) -> Unit = {},
    onLogout: (() -> Unit)? = null,
    onUpdateProfileName: ((String) -> Unit)? = null,
    updateDialog: @Composable (AppUpdateInfo, onDismiss: () -> Unit) -> Unit = { _, _ -> },
    matkaDialogs: @Composable (rateCard: MutableState<Boolean>, charts: MutableState<Boolean>, adminRates: MutableState<Boolean>, profile: MutableState<Boolean>) -> Unit = { _, _, _, _ -> },
) {
    val ctx = LocalContext.current
    // Results come back on the main thread, where their toasts and state writes belong.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val haptics = LocalHapticFeedback.current
    // me is read from the shell state on each recomposition. Its id opens sealed messages and
    // removes the current user from the mention candidates.
    val me = st.user
    // Keying these holders on conv.id resets menus, dialogs, draft, search, selection, reply and
    // scroll bookkeeping when another conversation is opened in the same place.
    val more = remember(conv.id) { mutableStateOf(false) }
    val rateCardOpen = remember(conv.id) { mutableStateOf(false) }
    val chartsOpen = remember(conv.id) { mutableStateOf(false) }
    val adminRatesOpen = remember(conv.id) { mutableStateOf(false) }
    val profileDialogOpen = remember(conv.id) { mutableStateOf(false) }
    val updateInfo = remember(conv.id) { mutableStateOf<AppUpdateInfo?>(null) }
    val draft = remember(conv.id) { mutableStateOf("") }
    val searching = remember(conv.id) { mutableStateOf(false) }
    var query by remember(conv.id) { mutableStateOf("") }
    val replyTo = remember(conv.id) { mutableStateOf<ChatMessage?>(null) }
    val actionMsg = remember(conv.id) { mutableStateOf<ChatMessage?>(null) }
    val selected = remember(conv.id) { mutableStateOf(setOf<String>()) }
    val disappearOpen = remember(conv.id) { mutableStateOf(false) }
    val scheduleOpen = remember(conv.id) { mutableStateOf(false) }
    val silentSend = remember(conv.id) { mutableStateOf(false) }
    val forwardMsg = remember(conv.id) { mutableStateOf<ChatMessage?>(null) }
    val editMsg = remember(conv.id) { mutableStateOf<ChatMessage?>(null) }
    val jumpTo = remember(conv.id) { mutableStateOf<String?>(null) }
    // Id of the message to highlight after a jump. It stays set until another jump or a change of
    // conversation.
    var flashId by remember(conv.id) { mutableStateOf<String?>(null) }
    var choice by remember(conv.id) { mutableStateOf<String?>(null) } // "wallpaper" / "sound" picker
    // True while the view follows the newest message. sendDraft sets it and a successful jump
    // clears it; StickToBottomCollector and scrollToLatest also receive it.
    val stickToBottom = remember(conv.id) { mutableStateOf(true) }
    // Count of messages that arrived while scrolled up, shown on the latest button.
    val newWhileUp = remember(conv.id) { mutableIntStateOf(0) }
    // Not keyed on conv.id, so the same list state carries over. Because the count below resets to
    // -1 per conversation, the first non-empty list still scrolls to the end.
    val listState = rememberLazyListState()
    // Derived: any selected id switches the header to the selection bar and changes what a tap on
    // a message does.
    val selecting = selected.value.isNotEmpty()
    // Remembered once for the composition, unlike the per-conversation holders. Drafts are stored
    // in it under each conversation id.
    val draftPrefs = remember { ctx.getSharedPreferences("tring_drafts", Context.MODE_PRIVATE) }

    // On opening, the draft is taken from ShellState.drafts rather than from draftPrefs.
    // restoreDraft receives the effect's coroutine scope.
    LaunchedEffect(conv.id) { restoreDraft(this, st.drafts[conv.id].orEmpty(), draft) }

    // What the thread shows: not hidden here, once per id, opened when sealed, matching a search.
    val opened = remember(st.messages) { st.messages.filter { !it.hidden }.distinctBy { it.id }.map { E2ee.open(ctx, it, me.id) } }
    // Search matches only message content, case-insensitively. While a search is active, indexes
    // in shown differ from those in opened.
    val shown = if (searching.value && query.isNotBlank()) opened.filter { it.content.contains(query, true) } else opened
    // Built over all opened messages, not just shown ones, so quotes and the pinned bar still
    // resolve while a search hides their targets.
    val byId = remember(opened) { opened.associateBy { it.id } }
    // A jump asked for from outside the thread waits until its messages are there.
    LaunchedEffect(st.jumpToMsg, shown.isEmpty()) { if (shown.isNotEmpty()) st.jumpToMsg?.let { JumpToMessage(jumpTo)(it); st.jumpToMsg = null } }

    // Incoming messages read while the chat is open are marked read.
    val lastIncoming = opened.lastOrNull { !it.mine }
    // Only the newest incoming message is reported, and only when its id changes. A burst of
    // arrivals yields one call for the last of them, and the user's own messages never trigger it.
    LaunchedEffect(lastIncoming?.id) { lastIncoming?.let { emitReadReceipt(session, it) } }
    // Runs each time the connection flag becomes true, including on first composition when the
    // socket is already connected.
    LaunchedEffect(st.socketConnected) { if (st.socketConnected) flushOutbox(st, session) }

    // Follow new messages at the bottom; count them while scrolled up.
    LaunchedEffect(listState) {
        // The flow emits only when scrolling starts or stops, or when reaching or leaving the end
        // changes. The collector works out stickiness and the unseen count from these pairs.
        snapshotFlow { listState.isScrollInProgress to listState.canScrollForward }.collect(StickToBottomCollector(stickToBottom, newWhileUp))
    }
    // -1 means no size has been seen yet for this conversation, so the first non-empty list always
    // scrolls to its last item.
    val count = remember(conv.id) { mutableIntStateOf(-1) }
    // E.g. with count at 40 and the user scrolled up, two new incoming messages make shown 42 and
    // add 2 to newWhileUp. If the newest one is the user's own, the list jumps to the end instead.
    // A shrinking list only records its new size.
    LaunchedEffect(shown.size) {
        val before = count.intValue
        count.intValue = shown.size
        // An empty list still records size 0, so the first real message is compared against 0 and
        // scrolls only if the view is sticking or the message is the user's own.
        if (shown.isEmpty()) return@LaunchedEffect
        if (before < 0 || stickToBottom.value || shown.lastOrNull()?.mine == true) listState.scrollToItem(shown.lastIndex)
        else if (shown.size > before) newWhileUp.intValue += shown.size - before
    }
    // The target is looked up only within shown, so a message hidden by a search is not scrolled
    // to. Either way the request is reset, so the same id can be asked for again.
    LaunchedEffect(jumpTo.value) {
        val id = jumpTo.value ?: return@LaunchedEffect
        val idx = shown.indexOfFirst { it.id == id }
        // Sticking is turned off first, so the size effect does not pull the view back to the
        // bottom when messages arrive after the jump.
        if (idx >= 0) { stickToBottom.value = false; listState.animateScrollToItem(idx); flashId = id }
        jumpTo.value = null
    }

    // Each change updates the field, ShellState.drafts and draftPrefs. Only a change between blank
    // and non-blank emits a typing start or stop, so typing the second character of a word sends
    // nothing.
    fun setDraft(text: String) {
        val was = draft.value
        draft.value = text
        st.drafts = if (text.isBlank()) st.drafts - conv.id else st.drafts + (conv.id to text)
        draftPrefs.edit().apply { if (text.isBlank()) remove(conv.id) else putString(conv.id, text) }.apply()
        // Groups pass a null recipient. One-to-one chats pass the other user's id, which may
        // itself be null.
        val to = conv.otherUser?.id.takeIf { conv.type != "GROUP" }
        // The typing emit runs on Dispatchers.IO, away from the main-thread scope the rest of the
        // screen uses.
        if (was.isBlank() != text.isBlank()) scope.launch(Dispatchers.IO) { if (text.isBlank()) session.emitTypingStop(conv.id, to) else session.emitTyping(conv.id, to) }
    }
    fun send(text: String, replyId: String?, silent: Boolean) =
        sendTextMessage(st, session, ctx, scope, conv, text, replyId, silent, isPlayerRole, officialBookieConv)
    // The text is trimmed, so a whitespace-only draft sends nothing. Draft, reply and silent flag
    // are cleared only after a send, and the view is set to follow the bottom so the new message
    // comes into view.
    fun sendDraft() {
        val text = draft.value.trim()
        if (text.isEmpty()) return
        send(text, replyTo.value?.id, silentSend.value)
        setDraft(""); replyTo.value = null; silentSend.value = false
        stickToBottom.value = true
    }
    // Toggles the id in ShellState, then stores the whole current set under this conversation's
    // id, replacing what was stored there.
    fun togglePin(m: ChatMessage) {
        st.pinnedIds = if (m.id in st.pinnedIds) st.pinnedIds - m.id else st.pinnedIds + m.id
        pinPrefs.edit().putStringSet(conv.id, st.pinnedIds.toSet()).apply()
    }
    // Reactions run on the main-thread scope, and updateReactions receives the chosen emoji.
    val onReact: (ChatMessage, String) -> Unit = { m, emoji -> scope.launch { updateReactions(st, m, session, emoji) } }

    // Back first clears a selection, then closes search and empties the query. When neither is
    // active the handler is disabled and back reaches the caller.
    BackHandler(enabled = searching.value || selecting) {
        if (selecting) selected.value = emptySet() else { searching.value = false; query = "" }
    }

    // Only one-to-one chats get this page, so a group keeps the normal thread even when
    // showChatInfo is set.
    if (st.showChatInfo && conv.type != "GROUP") {
        // Starred messages are taken from opened, so the search filter does not hide any of them.
        ContactInfo(
            st, conv, session, opened.filter { it.starred },
            wallpaper = themePrefs.getString(conv.id, null) ?: conv.wallpaper,
            onClose = { st.showChatInfo = false },
            onOpenMessage = { id -> st.showChatInfo = false; JumpToMessage(jumpTo)(id) },
            onDisappearing = { disappearOpen.value = true },
            onWallpaper = { choice = "wallpaper" }, onSound = { choice = "sound" },
            onExport = { scope.launch { exportChat(session, conv, ctx) } },
            onBlock = { st.pendingBlock = conv.otherUser }, onReport = { st.pendingReport = conv.otherUser },
        )
    } else {
        // A per-chat value in themePrefs overrides the conversation's own wallpaper. wallpaperRev
        // forces a re-read after a change, since the preferences are read inside remember. A value
        // parseColor rejects becomes null, and the theme's chat background is used.
        val wallpaper = remember(st.wallpaperRev, conv.wallpaper) { (themePrefs.getString(conv.id, null) ?: conv.wallpaper)?.let { runCatching { Color(android.graphics.Color.parseColor(it)) }.getOrNull() } }
        Column(Modifier.fillMaxSize().background(wallpaper ?: LocalNorneRenColors.current.chatBg).systemBarsPadding()) {
            // Three header modes are checked in order: selection wins over search, and search wins
            // over the normal header.
            when {
                selecting -> Row(Modifier.fillMaxWidth().background(LocalNorneRenColors.current.surface).padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconButton({ selected.value = emptySet() }) { Icon(Icons.Default.Close, "Cancel selection", tint = onSurface) }
                    Text("${selected.value.size} selected", Modifier.weight(1f), color = onSurface, fontWeight = FontWeight.SemiBold)
                    IconButton({
                        // Copies in list order, not in the order tapped, one message per line.
                        val text = opened.filter { it.id in selected.value }.joinToString("\n") { it.content }
                        (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("messages", text))
                        selected.value = emptySet()
                    }) { Icon(Icons.Default.ContentCopy, "Copy selected", tint = onSurface) }
                    IconButton({
                        // The picked messages are captured before the selection is cleared. Each
                        // is removed for the current user only, one after another, in one
                        // coroutine.
                        val picked = opened.filter { it.id in selected.value }
                        selected.value = emptySet()
                        scope.launch { picked.forEach { removeMessage(false, conv, it, st, session, hidePrefs) } }
                    }) { Icon(Icons.Default.Delete, "Delete selected", tint = onSurface) }
                }
                searching.value -> Row(Modifier.fillMaxWidth().background(LocalNorneRenColors.current.surface).padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconButton({ searching.value = false; query = "" }) { Icon(Icons.Default.Close, "Close search", tint = onSurface) }
                    OutlinedTextField(query, { query = it }, Modifier.weight(1f), placeholder = { Text("Search messages") }, singleLine = true)
                    // The number of messages matching the query.
                    if (query.isNotBlank()) Text("${shown.size}", Modifier.padding(horizontal = 8.dp), color = textMuted)
                }
                else -> Row(Modifier.fillMaxWidth().background(LocalNorneRenColors.current.surface).padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = onSurface) }
                    Row(Modifier.weight(1f).clickable { st.showChatInfo = true }, verticalAlignment = Alignment.CenterVertically) {
                        // Presence is looked up by the other user's id. A missing id or an absent
                        // entry shows as offline.
                        UserAvatar(conv.displayName, conv.avatar, 40.dp, st.presence[conv.otherUser?.id] == true)
                        Column(Modifier.padding(start = 10.dp)) {
                            Text(conv.displayName, color = onSurface, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // Typing wins over the disappearing-timer line, which wins over the
                            // subtitle id. A blank result shows no second line.
                            val sub = when {
                                st.peerTyping -> "typing…"
                                conv.disappearingSeconds > 0 -> "⏱ Disappearing: ${disappearLabel(conv.disappearingSeconds)}"
                                else -> conv.subtitleId
                            }
                            if (sub.isNotBlank()) Text(sub, color = if (st.peerTyping) emerald else textMuted, fontSize = 12.sp, maxLines = 1)
                        }
                    }
                    Box {
                        IconButton({ more.value = true }) { Icon(Icons.Default.MoreVert, "More", tint = onSurface) }
                        ChatDropdown(more.value, { more.value = false }) {
                            // Admin options follow the build's APP_ROLE constant, not anything
                            // about the signed-in user.
                            ChatDropdownContent(
                                isAdmin = BuildConfig.APP_ROLE == "admin", onUpdateProfileName = onUpdateProfileName, ctx = ctx,
                                isGroup = conv.type == "GROUP", onHeader = { st.showChatInfo = true },
                                muted = conv.isMuted, onMute = {
                                    scope.launch {
                                        // The new value is computed from conv as rendered. On
                                        // success st.open is replaced with an updated copy, and a
                                        // failure toasts its message or "Failed".
                                        withContext(Dispatchers.IO) { runCatching { session.api.muteConversation(conv.id, !conv.isMuted) } }
                                            .onSuccess { st.open = conv.copy(isMuted = !conv.isMuted) }.onFailure { InfoToast(ctx, it.message ?: "Failed") }
                                    }
                                },
                                chatPinned = conv.isPinned, onPinChat = {
                                    scope.launch {
                                        // Same pattern as mute: the server call runs on IO, and
                                        // st.open changes only when it succeeds.
                                        withContext(Dispatchers.IO) { runCatching { setConversationPinned(session, conv, !conv.isPinned) } }
                                            .onSuccess { st.open = conv.copy(isPinned = !conv.isPinned) }.onFailure { InfoToast(ctx, it.message ?: "Failed") }
                                    }
                                },
                                onExport = { scope.launch { exportChat(session, conv, ctx) } },
                                onVoiceCall = onVoiceCall, onVideoCall = onVideoCall, onCallLink = onCallLink,
                                onBlock = { st.pendingBlock = conv.otherUser }, onReport = { st.pendingReport = conv.otherUser },
                                onLogout = onLogout, more = more, rateCardOpen = rateCardOpen,
                                chartsOpen = chartsOpen, adminRatesOpen = adminRatesOpen,
                                profileDialogOpen = profileDialogOpen, updateInfo = updateInfo,
                                searching = searching, disappearOpen = disappearOpen,
                            )
                        }
                    }
                }
            }
            // The latest pinned message; a tap jumps to it.
            st.pinnedIds.lastOrNull { it in byId }?.let { id ->
                Text("📌 " + quotePreview(byId.getValue(id)), Modifier.fillMaxWidth().background(LocalNorneRenColors.current.chip).clickable { JumpToMessage(jumpTo)(id) }.padding(horizontal = 14.dp, vertical = 8.dp),
                    color = onSurface, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // The empty-state text sits behind the list in the same Box; the list is still
            // composed but has no items.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                if (shown.isEmpty()) Text(if (searching.value && query.isNotBlank()) "No messages found" else "No messages yet", Modifier.align(Alignment.Center), color = textMuted)
                LazyColumn(Modifier.fillMaxSize(), state = listState, verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // Keying by message id keeps each row's remembered animation and drag state
                    // with its message as the list changes.
                    items(shown, key = { it.id }) { m ->
                        MessageRow(
                            m, quoted = m.replyToId?.let { byId[it] }, group = conv.type == "GROUP", selecting = selecting,
                            isSelected = m.id in selected.value, pinned = m.id in st.pinnedIds, flash = m.id == flashId,
                            onClick = SelectMessageAction(selecting, m, selected),
                            onLongPress = ChatMessageSelectLongPress(haptics, selecting, m, selected, actionMsg),
                            onReply = { replyTo.value = m },
                            onRetry = {
                                if (m.type != "TEXT") scope.launch { retryChatMedia(st, ctx, session, conv, m) }
                                else { st.messages = st.messages.filter { it.id != m.id }; send(m.content, m.replyToId, m.silent) }
                            },
                            onQuote = { JumpToMessage(jumpTo)(it) },
                            onOpenMedia = onOpenMedia,
                            onVote = { i -> PollVoteEmoji.getOrNull(i)?.let { onReact(m, it) } },
                            onDelete = { scope.launch { removeMessage(false, conv, m, st, session, hidePrefs) } },
                        )
                    }
                }
                // The latest button appears only while not following the bottom. It shows how many
                // messages arrived meanwhile, e.g. "↓ 3".
                if (!stickToBottom.value && shown.isNotEmpty()) SmallFloatingActionButton(
                    { scope.launch { scrollToLatest(listState, shown, stickToBottom, newWhileUp) } },
                    Modifier.align(Alignment.BottomEnd).padding(12.dp), containerColor = LocalNorneRenColors.current.surface,
                ) { Text(if (newWhileUp.intValue > 0) "↓ ${newWhileUp.intValue}" else "↓", color = emerald, modifier = Modifier.padding(horizontal = 8.dp)) }
            }
            // Quick replies are offered only when the newest message is incoming and there is no
            // draft, search or selection.
            if (opened.lastOrNull()?.mine == false && draft.value.isBlank() && !searching.value && !selecting) {
                LazyRow(Modifier.padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The lambda sends the string it receives with no reply and not silent.
                    items(QUICK_REPLIES, key = { it }) { chip -> AssistChip(QuickReplyChipAction({ send(it, null, false) }, chip), { Text(chip) }) }
                }
            }
            // onDraftChange goes through setDraft, so each keystroke also stores the draft and may
            // emit typing. The current user is left out of the mention candidates.
            ChatComposer(
                draft = draft.value, onDraftChange = ::setDraft, message = replyTo.value, onCancelReply = { replyTo.value = null },
                mentionCandidates = st.mentionUsers.filter { it.id != me.id }, isRecording = st.recording, recordDuration = st.voiceSeconds,
                voiceLocked = st.voiceLocked, voiceCancelling = st.voiceCancelling, voiceLevels = st.voiceLevels,
                onSendText = ::sendDraft, onAttach = onAttach, onGif = onGif, onStickerSelect = onSticker,
                onVoiceStart = onVoiceStart, onVoiceEnd = onVoiceEnd, onVoiceLock = onVoiceLock, onVoiceCancelHint = onVoiceCancelHint,
                onVoiceLockedSend = onVoiceLockedSend, onVoiceLockedCancel = onVoiceLockedCancel,
                silentSend = silentSend.value, onSilentToggle = { silentSend.value = it }, onSchedule = { scheduleOpen.value = true },
                stickerPacks = st.stickerPacks, stickersLoading = st.stickersLoading, showGameButton = isPlayerRole,
                viewOnce = st.pendingViewOnce, onViewOnce = { st.pendingViewOnce = it },
                onManageStickers = { scope.launch { refreshStickerPacks(st, session) } },
            )
        }
    }

    // The action list is rebuilt each time the dialog shows. A message whose id starts with local-
    // gets only Retry (when it is failed text) and Delete for me, with no reaction row.
    actionMsg.value?.let { m ->
        val close = { actionMsg.value = null }
        fun item(label: String, run: () -> Unit) = label to run
        val entries = buildList {
            // Retry removes the failed copy before sending the text again with its original reply
            // id and silent flag, so the message is not listed twice.
            if (m.failed && m.type == "TEXT") add(item("Retry") { st.messages = st.messages.filter { it.id != m.id }; send(m.content, m.replyToId, m.silent) })
            if (!m.id.startsWith("local-")) {
                add(item("Reply") { ChatMessageReplyLongPress(haptics, m, replyTo)() })
                add(item("Copy") { (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("message", m.content)) })
                if (m.mine && m.type == "TEXT") add(item("Edit") { editMsg.value = m })
                add(item(if (m.starred) "Unstar" else "Star") {
                    scope.launch {
                        // On success only that message's starred flag is flipped in ShellState,
                        // based on m as it was when the dialog opened.
                        starMessage(session, m).onSuccess { st.messages = st.messages.map { if (it.id == m.id) it.copy(starred = !m.starred) else it } }
                            .onFailure { InfoToast(ctx, it.message ?: "Failed") }
                    }
                })
                add(item(if (m.id in st.pinnedIds) "Unpin" else "Pin") { togglePin(m) })
                add(item("Forward") { forwardMsg.value = m })
                add(item("Translate") { scope.launch { translateMessage(st, ctx, session, m) } })
                // Keep is offered only for messages that have an expiry and are not already kept.
                if (m.expiresAt != null && !m.keep) add(item("Keep") { scope.launch { keepMessage(st, ctx, session, m) } })
                add(item("Select") { selected.value = setOf(m.id) })
            }
            add(item("Delete for me") { scope.launch { removeMessage(false, conv, m, st, session, hidePrefs) } })
            // Deleting for everyone is limited to the user's own messages whose id is not local-.
            if (m.mine && !m.id.startsWith("local-")) add(item("Delete for everyone") { scope.launch { removeMessage(true, conv, m, st, session, hidePrefs) } })
        }
        AlertDialog(
            onDismissRequest = close,
            confirmButton = { TextButton(close) { Text("Close", color = emerald) } },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    if (!m.id.startsWith("local-")) Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                        // Tapping a reaction sends it and then closes the dialog.
                        REACTIONS.forEach { e -> Text(e, Modifier.clickable { ReactWithHaptic(haptics, onReact, m)(e); close() }.padding(6.dp), fontSize = 24.sp) }
                    }
                    // Each entry closes this dialog before running, so Edit and Forward open their
                    // own dialogs in its place. Labels that start with Delete are drawn in red.
                    entries.forEach { (label, run) ->
                        Text(label, Modifier.fillMaxWidth().clickable { close(); run() }.padding(vertical = 10.dp), color = if (label.startsWith("Delete")) Color(0xFFDC2626) else onSurface)
                    }
                }
            },
        )
    }
    // The edit text is remembered per message id. Save sends only non-blank text that differs from
    // the original, and trims it first; e.g. changing "hi" to "hello " saves "hello".
    editMsg.value?.let { m ->
        var text by remember(m.id) { mutableStateOf(m.content) }
        AlertDialog(
            onDismissRequest = { editMsg.value = null },
            title = { Text("Edit message") },
            text = { OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth()) },
            confirmButton = { TextButton({ editMsg.value = null; if (text.isNotBlank() && text != m.content) scope.launch { editMessage(m, session, ctx, text.trim(), st) } }) { Text("Save", color = emerald) } },
            dismissButton = { TextButton({ editMsg.value = null }) { Text("Cancel", color = emerald) } },
        )
    }
    forwardMsg.value?.let { m ->
        AlertDialog(
            onDismissRequest = { forwardMsg.value = null },
            title = { Text("Forward to…") },
            text = {
                LazyColumn {
                    // Targets are all known conversations except this one. Choosing one closes the
                    // dialog before forwarding.
                    items(st.conversations.filter { it.id != conv.id }, key = { it.id }) { target ->
                        Text(target.displayName, Modifier.fillMaxWidth().clickable { forwardMsg.value = null; scope.launch { forwardMessage(m, session, target, ctx, st) } }.padding(vertical = 12.dp), color = onSurface)
                    }
                }
            },
            confirmButton = {},
            dismissButton = { ForwardSheetButton(forwardMsg) },
        )
    }
    // ScheduleSheetContent and ScheduleOpenButton return composables, which are invoked here.
    if (scheduleOpen.value) AlertDialog(
        onDismissRequest = { scheduleOpen.value = false },
        title = { Text("Schedule message") },
        text = {
            ScheduleSheetContent(ctx, draft, onSendRich, ::setDraft, replyTo, silentSend, scheduleOpen)()
        },
        confirmButton = {},
        dismissButton = { ScheduleOpenButton(scheduleOpen)() },
    )
    if (disappearOpen.value) AlertDialog(
        onDismissRequest = { disappearOpen.value = false },
        title = { Text("Disappearing messages") },
        text = {
            Column {
                // The current timer is marked by comparing its seconds with each choice.
                DISAPPEAR_CHOICES.forEach { (sec, label) ->
                    Text((if (conv.disappearingSeconds == sec) "● " else "○ ") + label, Modifier.fillMaxWidth().clickable {
                        disappearOpen.value = false
                        // After setDisappearing returns, st.open is replaced with a copy carrying
                        // the new seconds, and a toast names the label.
                        scope.launch { setDisappearing(session, conv, sec); st.open = conv.copy(disappearingSeconds = sec); InfoToast(ctx, "Disappearing messages: $label") }
                    }.padding(vertical = 10.dp), color = onSurface)
                }
            }
        },
        confirmButton = {},
        dismissButton = { DisappearOpenButton(disappearOpen)() },
    )
    // choice names the picker to show and is cleared when an option is tapped or the dialog is
    // dismissed.
    choice?.let { kind ->
        val options = if (kind == "wallpaper") WALLPAPERS else NOTIF_SOUNDS
        AlertDialog(
            onDismissRequest = { choice = null },
            title = { Text(if (kind == "wallpaper") "Wallpaper" else "Notification sound") },
            text = {
                Column {
                    options.forEach { (value, label) ->
                        Text(label, Modifier.fillMaxWidth().clickable {
                            choice = null
                            scope.launch {
                                withContext(Dispatchers.IO) {
                                    // The server is updated first; local state changes only if
                                    // that succeeds.
                                    runCatching { if (kind == "wallpaper") session.api.setConversationPrefs(conv.id, wallpaper = value) else session.api.setConversationPrefs(conv.id, notifSound = value) }
                                }.onSuccess {
                                    if (kind == "wallpaper") {
                                        // A blank value removes the stored wallpaper, so the chat
                                        // falls back to its own or the theme's background. Bumping
                                        // wallpaperRev makes the thread read it again.
                                        themePrefs.edit().apply { if (value.isBlank()) remove(conv.id) else putString(conv.id, value) }.apply()
                                        st.open = conv.copy(wallpaper = value.ifBlank { null }); st.wallpaperRev++
                                    } else st.open = conv.copy(notifSound = value)
                                    InfoToast(ctx, "$label set")
                                }.onFailure { InfoToast(ctx, it.message ?: "Failed") }
                            }
                        }.padding(vertical = 10.dp), color = onSurface)
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton({ choice = null }) { Text("Cancel", color = emerald) } },
        )
    }
    // The dropdown fills updateInfo, and the dialog receives a callback that clears it.
    updateInfo.value?.let { updateDialog(it) { updateInfo.value = null } }
    // matkaDialogs receives the four holders, so it can read them and also close its dialogs.
    matkaDialogs(rateCardOpen, chartsOpen, adminRatesOpen, profileDialogOpen)
    // Block and report confirmations come from ShellState, so they open from both the dropdown and
    // the contact info page.
    BlockReportDialogs(st, session)
}

/** One message: swipe right to reply, long-press for its actions (or to select), ticks on mine. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun MessageRow(
    m: ChatMessage, quoted: ChatMessage?, group: Boolean, selecting: Boolean, isSelected: Boolean, pinned: Boolean, flash: Boolean,
    onClick: () -> Unit, onLongPress: () -> Unit, onReply: () -> Unit, onRetry: () -> Unit, onQuote: (String) -> Unit,
    onOpenMedia: (ChatMessage) -> Unit, onVote: (Int) -> Unit, onDelete: () -> Unit,
) {
    val colors = LocalNorneRenColors.current
    val haptics = LocalHapticFeedback.current
    // Drag state for swipe-to-reply, shared with replyDragGesture.
    val dragging = remember { mutableStateOf(false) }
    val armed = remember { mutableStateOf(false) }
    val dragPx = remember { androidx.compose.runtime.mutableFloatStateOf(0f) }
    // 72dp in pixels, the limit handed to the drag gesture.
    val maxPx = with(LocalDensity.current) { 72.dp.toPx() }
    // The gesture block restarts only when selecting changes, so it reads the latest onReply
    // through this state rather than the one captured at start.
    val reply = rememberUpdatedState(onReply)
    // Messages with a local- id start at 0.85 scale and others at 1; appearBubbleAnimation drives
    // it from there.
    val appear = remember(m.id) { Animatable(if (m.id.startsWith("local-")) 0.85f else 1f) }
    val tick = remember(m.id) { Animatable(1f) }
    // The previous delivered and seen flags, passed to tickBubbleAnimation with the tick scale.
    val lastTicks = remember(m.id) { mutableStateOf(m.delivered to m.seen) }
    val primedReact = remember(m.id) { mutableStateOf(false) }
    val burst = remember(m.id) { mutableStateOf<String?>(null) }
    LaunchedEffect(m.id) { appearBubbleAnimation(m, appear) }
    LaunchedEffect(m.delivered, m.seen) { tickBubbleAnimation(m, tick, lastTicks) }
    LaunchedEffect(m.reactions) { burstBubbleReset(m, primedReact, burst) }
    // The row is tinted for selection or as a jump target. The drag gesture covers the whole row,
    // while taps and long presses go to the bubble only.
    Row(
        Modifier.fillMaxWidth().background(if (isSelected || flash) emerald.copy(alpha = 0.18f) else Color.Transparent)
            .pointerInput(selecting) { replyDragGesture(selecting, dragging, armed, dragPx, maxPx, reply, haptics) }
            .padding(horizontal = 8.dp, vertical = 2.dp),
        horizontalArrangement = if (m.mine) Arrangement.End else Arrangement.Start,
    ) {
        // The bubble is shifted sideways by the drag distance, rounded to whole pixels, and scaled
        // by the appear animation.
        Column(
            Modifier.offset { IntOffset(dragPx.floatValue.roundToInt(), 0) }.scale(appear.value).widthIn(max = 300.dp)
                .clip(RoundedCornerShape(14.dp)).background(if (m.mine) colors.bubbleMine else colors.bubbleTheirs)
                .combinedClickable(onClick = onClick, onLongClick = onLongPress).padding(horizontal = 10.dp, vertical = 6.dp),
        ) {
            val text = if (m.mine) colors.bubbleMineText else colors.bubbleTheirsText
            if (group && !m.mine) Text(m.senderName, color = emerald, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            quoted?.let { q ->
                Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(Color.Black.copy(alpha = 0.08f)).clickable { onQuote(q.id) }.padding(6.dp)) {
                    Text(if (q.mine) "You" else q.senderName, color = emerald, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    Text(quotePreview(q), color = text.copy(alpha = 0.8f), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            // These types show their content as plain text; every other type is drawn by
            // MediaBubble.
            if (m.type in listOf("TEXT", "BET_SLIP", "DEPOSIT", "WITHDRAWAL")) Text(m.content, color = text, fontSize = 15.sp)
            else MediaBubble(m, m.mine, onOpenMedia, onLongPress = { onLongPress() }, onReply = { onReply() }, showTime = false,
                onRetry = { onRetry() }, onDelete = { onDelete() }, padding = 0, onVote = { _, i -> onVote(i) })
            m.translation?.let { Text("🌐 $it", color = text.copy(alpha = 0.85f), fontSize = 14.sp, modifier = Modifier.padding(top = 2.dp)) }
            Row(Modifier.align(Alignment.End), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                if (pinned) Text("📌", fontSize = 10.sp)
                if (m.starred) Text("★", color = text.copy(alpha = 0.7f), fontSize = 11.sp)
                if (m.expiresAt != null && !m.keep) Text("⏱", fontSize = 10.sp)
                if (m.edited) Text("edited", color = text.copy(alpha = 0.6f), fontSize = 10.sp)
                if (m.silent) Text("🔕", fontSize = 10.sp)
                // Messages with a local- id show no time.
                if (!m.id.startsWith("local-")) Text(timeHm(m.createdAt), color = text.copy(alpha = 0.6f), fontSize = 10.sp)
                // Status for the user's own messages: failed text gets a red retry link, failed
                // media shows nothing here, a local- id shows a clock, and otherwise one tick
                // becomes two once delivered or seen, tinted when seen.
                if (m.mine) when {
                    m.failed -> if (m.type == "TEXT") Text("⚠ Not sent · Retry", Modifier.clickable(onClick = onRetry), color = Color(0xFFDC2626), fontSize = 11.sp)
                    m.id.startsWith("local-") -> Text("🕓", fontSize = 10.sp)
                    else -> Text(if (m.delivered || m.seen) "✓✓" else "✓", Modifier.scale(tick.value), color = if (m.seen) teal else text.copy(alpha = 0.6f), fontSize = 11.sp)
                }
            }
            // Reactions are grouped by emoji, with counts over 1 appended, in the order the values
            // first appear. E.g. three ❤️ and one 👍 show as "❤️3 👍".
            if (m.reactions.isNotEmpty()) Text(m.reactions.values.groupingBy { it }.eachCount().entries.joinToString(" ") { (e, n) -> if (n > 1) "$e$n" else e }, fontSize = 13.sp)
        }
        // The burst emoji is drawn beside the bubble while burst holds one.
        burst.value?.let { Text(it, fontSize = 28.sp, modifier = Modifier.padding(start = 4.dp)) }
    }
}

/** The chat's details for a one-to-one chat: the contact, shared media, starred messages and its settings. */
@Composable
private fun ContactInfo(
    st: ShellState, conv: Conversation, session: Session, starred: List<ChatMessage>, wallpaper: String?,
    onClose: () -> Unit, onOpenMessage: (String) -> Unit, onDisappearing: () -> Unit, onWallpaper: () -> Unit, onSound: () -> Unit,
    onExport: () -> Unit, onBlock: () -> Unit, onReport: () -> Unit,
) {
    val user: User? = conv.otherUser
    // Loads this conversation's media into ShellState whenever a different conversation's info
    // opens.
    LaunchedEffect(conv.id) { loadThreadMedia(st, session, conv) }
    // Back closes the info page rather than leaving the chat.
    BackHandler(onBack = onClose)
    LazyColumn(Modifier.fillMaxSize().background(LocalNorneRenColors.current.page).systemBarsPadding()) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClose) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = onSurface) }
                Text("Contact info", color = onSurface, fontWeight = FontWeight.SemiBold, fontSize = 18.sp)
            }
            Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                UserAvatar(conv.displayName, conv.avatar, 96.dp, st.presence[user?.id] == true)
                Text(conv.displayName, color = onSurface, fontSize = 22.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 8.dp))
                if (conv.subtitleId.isNotBlank()) Text("ID: ${conv.subtitleId}", color = textMuted)
                user?.about?.takeIf { it.isNotBlank() }?.let { Text(it, color = onSurface, modifier = Modifier.padding(top = 6.dp)) }
            }
            Text("Media, links and docs (${st.threadMedia.size})", Modifier.padding(16.dp, 8.dp), color = emerald, fontWeight = FontWeight.SemiBold)
        }
        items(st.threadMedia, key = { it.id }) { media ->
            Text("📎 ${media.fileName.ifBlank { media.type.lowercase() }} · ${timeHm(media.createdAt)}", Modifier.padding(horizontal = 16.dp, vertical = 4.dp), color = onSurface, fontSize = 14.sp)
        }
        item {
            Text("Starred messages", Modifier.padding(16.dp, 12.dp, 16.dp, 0.dp), color = emerald, fontWeight = FontWeight.SemiBold)
            ChatInfoStarredContent(starred, onOpenMessage)
            // The wallpaper label falls back to the raw value when unknown, and a null value maps
            // to "" and so to Default. An unknown or missing sound shows Default.
            listOf(
                "Disappearing messages: ${disappearLabel(conv.disappearingSeconds)}" to onDisappearing,
                "Wallpaper: ${WALLPAPERS.firstOrNull { it.first == wallpaper.orEmpty() }?.second ?: wallpaper}" to onWallpaper,
                "Notification sound: ${NOTIF_SOUNDS.firstOrNull { it.first == conv.notifSound }?.second ?: "Default"}" to onSound,
                "Export chat" to onExport,
            ).forEach { (label, run) -> Text(label, Modifier.fillMaxWidth().clickable(onClick = run).padding(16.dp, 14.dp), color = onSurface) }
            // Block and report appear only when the conversation has another user.
            if (user != null) {
                Text("Block ${user.fullName}", Modifier.fillMaxWidth().clickable(onClick = onBlock).padding(16.dp, 14.dp), color = Color(0xFFDC2626))
                Text("Report ${user.fullName}", Modifier.fillMaxWidth().clickable(onClick = onReport).padding(16.dp, 14.dp), color = Color(0xFFDC2626))
            }
        }
    }
}

/** Confirmations for the user waiting in [ShellState.pendingBlock] / [ShellState.pendingReport] (with [ShellState.reportReason]). */
@Composable
fun BlockReportDialogs(st: ShellState, session: Session) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope { Dispatchers.Main }
    st.pendingBlock?.let { u ->
        AlertDialog(
            onDismissRequest = { st.pendingBlock = null },
            title = { Text("Block ${u.fullName}?") },
            text = { Text("Blocked contacts can no longer message or call you.") },
            confirmButton = {
                TextButton({
                    // The pending user is cleared first so the dialog closes at once. The call
                    // runs on IO and the toast on the main thread.
                    st.pendingBlock = null
                    scope.launch { withContext(Dispatchers.IO) { blockUserResult(session, u) }.onSuccess { InfoToast(ctx, "${u.fullName} blocked") }.onFailure { InfoToast(ctx, it.message ?: "Block failed") } }
                }) { Text("Block", color = Color(0xFFDC2626)) }
            },
            dismissButton = { TextButton({ st.pendingBlock = null }) { Text("Cancel", color = emerald) } },
        )
    }
    // The reason chosen here stays in ShellState.reportReason after the dialog closes.
    st.pendingReport?.let { u ->
        AlertDialog(
            onDismissRequest = { st.pendingReport = null },
            title = { Text("Report ${u.fullName}") },
            text = {
                Column {
                    // Each reason's code is compared with st.reportReason to mark the current
                    // choice.
                    REPORT_REASONS.forEach { (code, label) ->
                        Text((if (st.reportReason == code) "● " else "○ ") + label, Modifier.fillMaxWidth().clickable { st.reportReason = code }.padding(vertical = 8.dp), color = onSurface)
                    }
                }
            },
            confirmButton = {
                TextButton({
                    st.pendingReport = null
                    // The reason is read before launching, so the call uses the choice made at the
                    // moment of the tap.
                    val reason = st.reportReason
                    scope.launch { withContext(Dispatchers.IO) { reportUser(session, u, reason) }.onSuccess { InfoToast(ctx, "Report sent") }.onFailure { InfoToast(ctx, it.message ?: "Report failed") } }
                }) { Text("Report", color = Color(0xFFDC2626)) }
            },
            dismissButton = { TextButton({ st.pendingReport = null }) { Text("Cancel", color = emerald) } },
        )
    }
}
