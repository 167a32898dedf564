/*
 * Holds the bookie admin's two views: the player inbox and one player's chat. `BookieAdminInbox`
 * keeps the list, the filter and the selection. While no player is selected, it reloads the list
 * on the IO dispatcher in a loop and passes it to `AdminInboxList`, which filters it with
 * `filterInbox` and draws the chips and `AdminPlayerCard`s. Picking a player swaps in
 * `BookiePlayerChat`. That view marks the conversation read, polls its messages, and turns each
 * message into buttons through `adminActionsFor` and `actionLabels`; those buttons feed `act`.
 * Inbox slip actions end by calling `scheduleAdminInboxRefresh` on the shared key, which restarts
 * the poll.
 */
package com.norneren.chat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norneren.chat.data.AdminConversation
import com.norneren.chat.data.AdminPendingSlip
import com.norneren.chat.data.ChatMessage
import com.norneren.chat.data.ChatSyncBridge
import com.norneren.chat.ui.theme.ChipBg
import com.norneren.chat.ui.theme.OnSurface
import com.norneren.chat.ui.theme.TextMuted
import com.norneren.chat.ui.theme.brandGreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** A filter pill of the bookie inbox: label, optional count badge, filled in its colour when active. */
@Composable
fun FilterChipPill(label: String, count: Int? = null, color: Color = brandGreen, isActive: Boolean, onClick: () -> Unit) {
    // An active pill is filled with its colour. An inactive one uses `ChipBg`, with the border
    // faded to 40% alpha.
    Row(
        Modifier.clip(RoundedCornerShape(18.dp)).background(if (isActive) color else ChipBg)
            .border(1.dp, color.copy(alpha = if (isActive) 1f else 0.4f), RoundedCornerShape(18.dp))
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = if (isActive) Color.White else OnSurface, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        // The badge appears only for a positive count, so null and zero both hide it. Its colours
        // swap when the pill is active.
        if (count != null && count > 0) Box(
            Modifier.padding(start = 6.dp).clip(CircleShape).background(if (isActive) Color.White else color).padding(horizontal = 6.dp, vertical = 1.dp)
        ) { Text("$count", color = if (isActive) color else Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
    }
}

/** The players an inbox filter keeps. */
internal fun filterInbox(list: List<AdminConversation>, filter: InboxFilter): List<AdminConversation> = when (filter) {
    InboxFilter.ALL -> list
    InboxFilter.PENDING_BETS -> list.filter { it.pendingSlipsCount > 0 }
    InboxFilter.UNREAD -> list.filter { it.unreadCount > 0 }
}

/** One player of the bookie inbox: name, phone, wallet, last message, unread count and the latest pending slip. */
@Composable
fun AdminPlayerCard(
    conv: AdminConversation,
    onSelectPlayer: () -> Unit,
    onDialPlayer: () -> Unit,
    onConfirmSlip: (AdminConversation, AdminPendingSlip) -> Unit,
    onRejectSlip: (AdminConversation, AdminPendingSlip) -> Unit
) {
    Card(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp).clickable(onClick = onSelectPlayer),
        shape = RoundedCornerShape(14.dp), colors = CardDefaults.cardColors(containerColor = ChipBg)
    ) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(42.dp).clip(CircleShape).background(brandGreen), contentAlignment = Alignment.Center) {
                    // The avatar shows the first character of the username in upper case, and
                    // stays empty for an empty username.
                    Text(conv.username.take(1).uppercase(), color = Color.White, fontWeight = FontWeight.Bold)
                }
                Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
                    Text(conv.username, fontWeight = FontWeight.Bold, color = OnSurface, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // The type check ignores case, so "BET_SLIP" and "bet_slip" both show the slip
                    // label.
                    Text(
                        if (conv.lastMessageType.equals("bet_slip", true)) "🎫 Bet slip" else conv.lastMessage,
                        color = TextMuted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis
                    )
                    // "%,.0f" groups thousands and rounds to whole rupees in the default locale,
                    // so 12345.6 shows as "12,346".
                    Text("${conv.mobileNumber} • ₹${String.format("%,.0f", conv.walletBalance)}", color = TextMuted, fontSize = 11.sp)
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text(conv.lastMessageTime, color = TextMuted, fontSize = 11.sp)
                    if (conv.unreadCount > 0) Box(Modifier.clip(CircleShape).background(brandGreen).padding(horizontal = 7.dp, vertical = 1.dp)) {
                        Text("${conv.unreadCount}", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }
                }
                // Dialling is disabled when no mobile number is stored.
                IconButton(onClick = onDialPlayer, enabled = conv.mobileNumber.isNotBlank()) {
                    Icon(Icons.Default.Call, contentDescription = "Call ${conv.username}", tint = brandGreen)
                }
            }
            conv.latestPendingSlip?.let { slip ->
                Column(Modifier.padding(top = 8.dp).fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Color(0x22D97706)).padding(8.dp)) {
                    // `toInt` drops the fraction, so 99.9 shows as ₹99. A `pendingSlipsCount` of 3
                    // adds " (+2 more)", because only the latest slip is shown.
                    Text("⏳ ${slip.gameTitle} #${slip.slipNumber} • ₹${slip.totalAmount.toInt()}" +
                        if (conv.pendingSlipsCount > 1) " (+${conv.pendingSlipsCount - 1} more)" else "",
                        fontWeight = FontWeight.Bold, color = Color(0xFFD97706), fontSize = 13.sp)
                    if (slip.summary.isNotBlank()) Text(slip.summary, color = OnSurface, fontSize = 12.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                        // The card only reports the player and slip back; confirming or rejecting
                        // is left to the caller.
                        TextButton(onClick = { onRejectSlip(conv, slip) }) { Text("❌ Reject", color = Color(0xFFEF4444)) }
                        Button(onClick = { onConfirmSlip(conv, slip) }, colors = ButtonDefaults.buttonColors(containerColor = brandGreen)) { Text("✅ Confirm") }
                    }
                }
            }
        }
    }
}

/** The inbox list itself: filter chips (All / Pending Bets / Unread) over the filtered player cards. */
@Composable
internal fun AdminInboxList(
    conversations: MutableState<List<AdminConversation>>,
    activeFilter: MutableState<InboxFilter>,
    error: String?,
    onSelectPlayer: (AdminConversation) -> Unit,
    onConfirmSlip: (AdminConversation, AdminPendingSlip) -> Unit,
    onRejectSlip: (AdminConversation, AdminPendingSlip) -> Unit
) {
    val ctx = LocalContext.current
    val all = conversations.value
    // The filtered list is recomputed on every recomposition from the current list and filter.
    val shown = filterInbox(all, activeFilter.value)
    LazyColumn(Modifier.fillMaxSize()) {
        item {
            LazyRow(contentPadding = PaddingValues(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The All chip gets the whole state objects. The other two get totals over every
                // player, not only the shown ones, so their badges do not change with the filter.
                item { with(FilterAllChipItem(conversations, activeFilter)) { Content() } }
                item { with(FilterPendingBetsChipItem(all.sumOf { it.pendingSlipsCount }, activeFilter)) { Content() } }
                item { with(FilterUnreadChipItem(all.sumOf { it.unreadCount }, activeFilter)) { Content() } }
            }
        }
        // A load error is shown above the list, and the last loaded players stay visible beneath
        // it.
        if (error != null) item { Text("⚠️ $error", color = Color(0xFFEF4444), fontSize = 12.sp, modifier = Modifier.padding(horizontal = 12.dp)) }
        if (shown.isEmpty()) item { Text("No players here.", color = TextMuted, modifier = Modifier.padding(24.dp)) }
        // Items are placed by index with no keys, so rows are matched by position when the list
        // changes.
        items(shown.size) { i ->
            with(InboxPlayerItemContent(shown, onSelectPlayer, ctx, onConfirmSlip,
                onRejectSlip)) { Content(i) }
        }
    }
}

/**
 * The bookie admin's home (APP_ROLE = admin): the player inbox, polled and refreshed 600 ms after each
 * slip action; a selected player opens their chat in place.
 */
@Composable
fun BookieAdminInbox(adminInboxRefreshKey: MutableState<Long> = remember { mutableStateOf(0L) }) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starting from the cached list lets players show before the first load finishes.
    val conversations = remember { mutableStateOf(ChatSyncBridge.getCachedConversations()) }
    val activeFilter = remember { mutableStateOf(InboxFilter.ALL) }
    var error by remember { mutableStateOf<String?>(null) }
    var selected by remember { mutableStateOf<AdminConversation?>(null) }
    var ratesOpen by remember { mutableStateOf(false) }

    // Changing the refresh key or the selection cancels the running loop and starts a new one that
    // loads at once. Coming back from a chat therefore reloads right away. While a player is
    // selected, the effect returns at once and the inbox is not polled.
    LaunchedEffect(adminInboxRefreshKey.value, selected) {
        if (selected != null) return@LaunchedEffect
        while (true) {
            // Only the load runs on IO; the state updates below run after `withContext` returns,
            // in the effect's own context.
            withContext(Dispatchers.IO) { loadConversationsResult() }
                .onSuccess { conversations.value = it; error = null }
                .onFailure { error = it.message ?: "Could not load players" }
            // The wait between loads is taken from `ChatSyncBridge`, which is passed 5_000L.
            delay(ChatSyncBridge.getNextPollDelayMs(5_000L))
        }
    }
    // The delegated `selected` cannot be smart-cast, so it is copied into a local value first.
    val player = selected
    if (player != null) {
        BookiePlayerChat(player, onBack = { selected = null })
        // Returning here skips the inbox and its rates dialog while a chat is open. The chat has
        // its own rates flag.
        return
    }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("👑 Players", Modifier.weight(1f), fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, color = OnSurface)
            TextButton(onClick = { ratesOpen = true }) { Text("Rates & Timings", color = brandGreen) }
        }
        AdminInboxList(
            conversations, activeFilter, error,
            onSelectPlayer = { selected = it },
            onConfirmSlip = { _, slip ->
                scope.launch {
                    // The request object is built and then invoked. `fold` then picks the success
                    // text or the exception's message.
                    val r = withContext(Dispatchers.IO) { ConfirmBetSlipRequest(slip.id)() }
                    InfoToast(ctx, r.fold({ "✅ Slip confirmed" }, { it.message ?: "Confirm failed" }))
                    // The refresh is scheduled whether the action worked or failed.
                    scheduleAdminInboxRefresh(adminInboxRefreshKey)
                }
            },
            onRejectSlip = { _, slip ->
                scope.launch {
                    val r = withContext(Dispatchers.IO) { rejectBetSlip(slip.id) }
                    InfoToast(ctx, r.fold({ "❌ Slip rejected" }, { it.message ?: "Reject failed" }))
                    scheduleAdminInboxRefresh(adminInboxRefreshKey)
                }
            }
        )
    }
    // The dialog is declared after the column, so it is drawn on top of the inbox.
    if (ratesOpen) AdminRatesManagerDialog(onDismiss = { ratesOpen = false })
}

/** What the bookie may still do with a chat item that carries a slip, deposit or withdrawal id. */
internal fun adminActionsFor(m: ChatMessage): List<String> {
    // Slips, deposits and withdrawals all use `betSlipId`, so a message without it gets no
    // actions, whatever its type.
    if (m.betSlipId == null) return emptyList()
    // The status is compared in lower case. It is open when blank or when it starts with
    // "pending", so "Pending_Review" is still open.
    val status = m.slipStatus.orEmpty().lowercase()
    val open = status.isBlank() || status.startsWith("pending")
    return when {
        // The type must equal "BET_SLIP" exactly. A confirmed slip can only be cancelled; any
        // other closed status, such as "rejected", gets no actions.
        m.type == "BET_SLIP" -> if (open) listOf("confirm", "reject") else if (status == "confirmed") listOf("cancel") else emptyList()
        // This is a prefix match, so any type beginning with "DEPOSIT" counts as a deposit.
        m.type.startsWith("DEPOSIT") -> if (open) listOf("approve_deposit", "reject_deposit") else emptyList()
        // Once a withdrawal is approved, the only action left is marking the payout done.
        m.type.startsWith("WITHDRAW") -> if (open) listOf("approve_withdrawal", "reject_withdrawal")
            else if (status == "approved") listOf("payout_done") else emptyList()
        else -> emptyList()
    }
}

/**
 * Every key that `adminActionsFor` can return must appear here, because `getValue` throws on a
 * missing key when the buttons are drawn.
 */
private val actionLabels = mapOf(
    "confirm" to "✅ Confirm", "reject" to "❌ Reject", "cancel" to "↩️ Cancel & Refund",
    "approve_deposit" to "✅ Approve", "reject_deposit" to "❌ Reject",
    "approve_withdrawal" to "✅ Approve", "reject_withdrawal" to "❌ Reject", "payout_done" to "💸 Payout Done"
)

/** One player's chat for the bookie: synced history, slip/deposit/withdrawal actions, messaging, rates. */
@Composable
fun BookiePlayerChat(conv: AdminConversation, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var messages by remember { mutableStateOf<List<ChatMessage>>(emptyList()) }
    // The balance starts from the inbox value and is replaced by each successful sync.
    var balance by remember { mutableDoubleStateOf(conv.walletBalance) }
    var reload by remember { mutableIntStateOf(0) }
    var draft by remember { mutableStateOf("") }
    var ratesOpen by remember { mutableStateOf(false) }

    // The conversation is marked read once per player, on IO.
    LaunchedEffect(conv.userId) { withContext(Dispatchers.IO) { markPlayerConversationRead(conv) } }
    // Incrementing `reload` restarts this loop, forcing an immediate resync. A failed sync is
    // ignored and the last messages stay.
    LaunchedEffect(conv.userId, reload) {
        while (true) {
            syncAdminPlayerChatResult(conv.userId).onSuccess { (bal, list) -> balance = bal; messages = list }
            delay(ChatSyncBridge.getNextPollDelayMs())
        }
    }
    // On success the returned message is appended and the draft cleared until the next sync
    // replaces the list. On failure the draft is kept and a toast is shown.
    fun send(text: String) = scope.launch {
        withContext(Dispatchers.IO) { sendAdminMessageRequest(conv.userId, text) }
            .onSuccess { messages = messages + it; draft = "" }
            .onFailure { InfoToast(ctx, it.message ?: "Message not sent") }
    }
    fun act(m: ChatMessage, action: String) = scope.launch {
        // A message without an id does nothing and does not trigger a reload.
        val id = m.betSlipId ?: return@launch
        // The four deposit and withdrawal approve/reject calls return no `Result` here, so `act`
        // shows no toast for them. The `else` branch catches every other action string, including
        // "payout_done".
        val res: Result<*>? = withContext(Dispatchers.IO) {
            when (action) {
                "confirm" -> ConfirmBetSlipRequest(id)()
                "reject" -> rejectBetSlip(id)
                "cancel" -> CancelBetSlipRequest(id)()
                "approve_deposit" -> { approvePayment(id, ctx); null }
                "reject_deposit" -> { rejectPayment(id, ctx); null }
                "approve_withdrawal" -> { approveWithdrawal(id, ctx); null }
                "reject_withdrawal" -> { rejectWithdrawal(id, ctx); null }
                else -> ChatSyncBridge.actionWithdrawal("YOUR_ADMIN_TOKEN", id, "payout_done")
            }
        }
        when {
            // The payout result goes to `showPayoutDone` instead of the generic toast.
            action == "payout_done" && res != null -> showPayoutDone(res, ctx)
            res != null -> InfoToast(ctx, if (res.isSuccess) "Slip updated" else res.exceptionOrNull()?.message ?: "Failed")
        }
        // Every handled action forces a resync, so the buttons follow the new status.
        reload++
    }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().background(brandGreen).padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = Color.White) }
            Column(Modifier.weight(1f)) {
                Text(conv.username, color = Color.White, fontWeight = FontWeight.Bold)
                // "%,.2f" keeps two decimals, so 1234.5 shows as "1,234.50".
                Text("${conv.mobileNumber} • Wallet ₹${String.format("%,.2f", balance)}", color = Color.White, fontSize = 12.sp)
            }
            TextButton(onClick = { ratesOpen = true }) { Text("👑 Rates", color = Color.White) }
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Messages are keyed by `id`, and these keys must be unique within the list.
            items(messages, key = { it.id }) { m ->
                Box(Modifier.fillMaxWidth(), contentAlignment = if (m.mine) Alignment.CenterEnd else Alignment.CenterStart) {
                    Column(
                        Modifier.clip(RoundedCornerShape(12.dp)).background(if (m.mine) Color(0xFFD9FDD3) else ChipBg).padding(10.dp)
                    ) {
                        Text(m.content, color = Color(0xFF111B21), fontSize = 14.sp)
                        Text(m.createdAt, color = Color(0xFF667781), fontSize = 10.sp)
                        val actions = adminActionsFor(m)
                        if (actions.isNotEmpty()) Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            actions.forEach { a -> OutlinedButton(onClick = { act(m, a) }) { Text(actionLabels.getValue(a), fontSize = 12.sp) } }
                        }
                    }
                }
            }
        }
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(draft, { draft = it }, Modifier.weight(1f), placeholder = { Text("Message ${conv.username}") })
            // A blank draft is ignored, and the draft is trimmed before sending, so "  hi " is
            // sent as "hi".
            IconButton(onClick = { if (draft.isNotBlank()) send(draft.trim()) }) {
                Icon(Icons.AutoMirrored.Filled.Send, "Send", tint = brandGreen)
            }
        }
    }
    // A rate card chosen in the dialog is sent as an ordinary chat message through `send`, and the
    // dialog closes.
    if (ratesOpen) AdminRatesManagerDialog(onDismiss = { ratesOpen = false }, onSendRateCardToChat = { send(it); ratesOpen = false })
}
