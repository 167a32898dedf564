/*
 * Builds a Compose drawer where the user picks a market and a session, stages bets under one of
 * several tabs, and sends the staged slip through a callback after a confirmation dialog.
 * SmartMatkaDrawer forwards its arguments under other names to MatkaDrawer, which keeps everything
 * in remembered Compose state: the market list, the chosen market and session, a per-second
 * countdown, per-tab inputs, the wager and the staged list. Each add action reads the active tab's
 * input and the wager, appends StagedBetItem entries and clears that input. The staged total is
 * checked against the balance to decide whether sending is allowed. Confirming the dialog hands a
 * copy of the staged list to onSendSlip, clears it and closes the drawer, while
 * generateFamilyJodis, formatCountdown and BetSlipConfirmationDialog are helpers the drawer calls.
 */
package com.norneren.chat.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norneren.chat.data.ChatSyncBridge
import com.norneren.chat.ui.theme.brandGreen
import com.norneren.chat.ui.theme.bannerMint
import com.norneren.chat.ui.theme.emeraldDark

// Fills in defaults for optional inputs and passes everything on to MatkaDrawer.
@Composable
fun SmartMatkaDrawer(
    list: List<MatkaMarket> = emptyList(),
    market: MatkaMarket? = null,
    onMarketSelected: (MatkaMarket) -> Unit = {},
    balance: Double? = null,
    message: String? = null,
    onDismiss: (() -> Unit)? = null,
    onSendSlip: (MatkaMarket, String, List<StagedBetItem>) -> Unit,
    onRefresh: () -> Unit = {}
) {
    // Named, since the two parameter orders differ: message is the balance text, onRefresh asks for
    // markets and onDismiss closes the drawer.
    MatkaDrawer(list, market, onMarketSelected, balance, balanceText = message, onRefreshMarkets = onRefresh, onSendSlip = onSendSlip, onClose = { onDismiss?.invoke() })
}

// Drawer for picking a market and session, staging bets per tab and sending the slip.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MatkaDrawer(
    markets: List<MatkaMarket> = emptyList(),
    selectedMarket: MatkaMarket? = null,
    onMarketChange: (MatkaMarket) -> Unit = {},
    balance: Double? = null,
    balanceText: String? = null,
    onRefreshMarkets: (() -> Unit)? = null,
    onSendSlip: (MatkaMarket, String, List<StagedBetItem>) -> Unit,
    onClose: () -> Unit = {}
) {
    // The palette follows the system dark setting read here, not a colour scheme from an enclosing
    // theme, so most hard-coded colours below pick their dark or light variant from this one flag.
    val isDark = androidx.compose.foundation.isSystemInDarkTheme()
    val cardBg = if (isDark) Color(0xFF111B21) else Color(0xFFF8FAFC)
    val cardSurface = if (isDark) Color(0xFF1F2C34) else Color.White
    val borderCol = if (isDark) Color(0xFF2A3942) else Color(0xFFE2E8F0)
    val textCol = if (isDark) Color(0xFFE9EDEF) else Color(0xFF0F172A)
    val hintCol = if (isDark) Color(0xFF8696A0) else Color(0xFF64748B)
    val inputBg = if (isDark) Color(0xFF2A3942) else Color(0xFFF8FAFC)
    val inputBorder = if (isDark) Color(0xFF3B4A54) else Color(0xFFCBD5E1)
    val chipBg = if (isDark) Color(0xFF2A3942) else Color(0xFFF1F5F9)
    val chipBorder = if (isDark) Color(0xFF3B4A54) else Color(0xFFCBD5E1)
    val chipText = if (isDark) Color.White else Color(0xFF0F172A)

    // Shared by the Jodi, Pana, TP, Bulk and amount fields; the market field builds its own
    // colours so its container matches cardSurface instead of inputBg.
    val textFieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = textCol,
        unfocusedTextColor = textCol,
        focusedContainerColor = inputBg,
        unfocusedContainerColor = inputBg,
        disabledContainerColor = inputBg,
        cursorColor = brandGreen,
        focusedBorderColor = brandGreen,
        unfocusedBorderColor = inputBorder,
        focusedLabelColor = brandGreen,
        unfocusedLabelColor = hintCol,
        focusedPlaceholderColor = hintCol,
        unfocusedPlaceholderColor = hintCol
    )

    // Remembered without a key, so the tab survives recomposition but starts again at SingleAnk
    // whenever the drawer re-enters composition.
    var tab by remember { mutableStateOf(MatkaTab.SingleAnk) }
    // Local copy of the markets, replaced whenever a non-empty list arrives
    var liveMarkets by remember { mutableStateOf(markets) }
    // Keyed on the caller's list, so an empty list passed later never wipes out markets that were
    // already loaded or read from the cache.
    LaunchedEffect(markets) {
        if (markets.isNotEmpty()) liveMarkets = markets
    }
    // On open, refresh markets if none loaded
    LaunchedEffect(Unit) {
        // Runs once, when the drawer enters composition. The refresh callback is fired first, then
        // cached or default markets are loaded on the IO dispatcher so the dropdown has entries
        // while the refresh is pending; a later non-empty markets argument replaces them through
        // the effect above.
        if (liveMarkets.isEmpty()) {
            onRefreshMarkets?.invoke()
            kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                liveMarkets = ChatSyncBridge.getCachedOrDefaultMarkets()
            }
        }
    }
    // Recomputed only when liveMarkets changes. On the first composition, before the loading
    // effect has run, an empty list falls back here synchronously to the cached or default
    // markets.
    val availableMarkets = remember(liveMarkets) {
        if (liveMarkets.isNotEmpty()) liveMarkets
        else ChatSyncBridge.getCachedOrDefaultMarkets()
    }
    // Sort: open-available first, closed-only at bottom
    val sortedMarkets = remember(availableMarkets) {
        // The comparator only separates the two groups and returns 0 inside a group, and
        // sortedWith is stable, so each group keeps its incoming order. Example: [A closed, B
        // open, C closed, D open] becomes [B, D, A, C].
        availableMarkets.sortedWith { a, b ->
            val aOpen = a.isOpenAvailable || a.isCloseAvailable
            val bOpen = b.isOpenAvailable || b.isCloseAvailable
            when {
                aOpen && !bOpen -> -1
                !aOpen && bOpen -> 1
                else -> 0
            }
        }
    }
    // Keyed on availableMarkets, so every new list picks the market again: selectedMarket if
    // given, else the first market with either session available, else the first market, else
    // null. Example: no selectedMarket and [A closed, B open] gives B, and an all-closed list
    // gives A. A dropdown choice is replaced when the list changes.
    var currentMarket by remember(availableMarkets) {
        mutableStateOf(
            selectedMarket ?: availableMarkets.firstOrNull { it.isOpenAvailable || it.isCloseAvailable } ?: availableMarkets.firstOrNull()
        )
    }
    // Keyed on currentMarket, so each market change rebuilds the session from that market's flags:
    // open only gives "open", close only gives "close", both give "open", and neither also gives
    // "open".
    var session by remember(currentMarket) {
        mutableStateOf(
            if (currentMarket?.isOpenAvailable == true) "open"
            else if (currentMarket?.isCloseAvailable == true) "close"
            else "open" // fallback when neither session is available
        )
    }
    // Switch to the only session the market still offers
    LaunchedEffect(currentMarket) {
        // Does nothing with no market or when both or neither sessions are available. It only
        // corrects a session the market no longer offers, for example "open" on a close-only
        // market.
        val m = currentMarket ?: return@LaunchedEffect
        if (!m.isOpenAvailable && m.isCloseAvailable && session != "close") {
            session = "close"
        } else if (m.isOpenAvailable && !m.isCloseAvailable && session != "open") {
            session = "open"
        }
    }
    // Controls the market dropdown; it is toggled by the box and reset by an item pick or a
    // dismiss.
    var marketExpanded by remember { mutableStateOf(false) }
    // Set by the send button and cleared by either dialog button; the dialog itself is composed
    // after the main column.
    var showConfirmDialog by remember { mutableStateOf(false) }

    // Countdown ticker (reduced by 1 sec every second)
    var tickingSeconds by remember(currentMarket, session) {
        // Starting value for the ticker. A null countdown on the market counts as 0, which means
        // the session shows as closed.
        mutableIntStateOf(
            if (session == "open") currentMarket?.openCountdownSeconds ?: 0
            else currentMarket?.closeCountdownSeconds ?: 0
        )
    }
    // Restarts whenever the market or session changes. The value is reset to the market's figure
    // for that session and then lowered by one each second until it reaches 0. Example: 125
    // seconds shows 00:02:05, then 00:02:04, and so on. The effect is cancelled when its keys
    // change or the drawer leaves composition, and there is no resync with the market after the
    // start.
    LaunchedEffect(currentMarket, session) {
        tickingSeconds = if (session == "open") (currentMarket?.openCountdownSeconds ?: 0)
                         else (currentMarket?.closeCountdownSeconds ?: 0)
        while (tickingSeconds > 0) {
            kotlinx.coroutines.delay(1000)
            tickingSeconds -= 1
        }
    }

    // Staged basket of bets
    val stagedItems = remember { mutableStateListOf<StagedBetItem>() }

    // Single Ank state
    var selectedSingleAnk by remember { mutableStateOf<String?>(null) }

    // Jodi state
    var jodiInput by remember { mutableStateOf("") }

    // Panna states (SP / DP)
    var panaInput by remember { mutableStateOf("") }

    // TP Pana state
    var tpInput by remember { mutableStateOf("") }

    // Bulk Entry state
    var bulkInput by remember { mutableStateOf("") }

    // Wager amount state
    var betPoints by remember { mutableDoubleStateOf(0.0) }
    // Text mirror of betPoints. The amount field, the quick chips and Clear each update both
    // together so the field and the wager label stay in step.
    var customAmountInput by remember { mutableStateOf("") }

    // Compute balances
    val stagedTotal = stagedItems.sumOf { it.amount }
    // An explicit balance wins over the text. Otherwise thousands separators are stripped before
    // parsing, for example "1,250.50" becomes 1250.5. Text that does not parse leaves this null.
    val parsedBal = remember(balance, balanceText) { balance ?: balanceText?.replace(",", "")?.trim()?.toDoubleOrNull() }
    // With no parsed balance this is always false, so the send button is never blocked for funds.
    // Example: 1300 staged against 1250.5 is insufficient.
    val isInsufficient = parsedBal != null && stagedTotal > parsedBal
    // Used only in the warning banner. The caller's text is shown exactly as given; otherwise the
    // parsed balance is formatted with grouping and no decimals, for example 12500.0 becomes
    // "12,500"; with neither it shows "0".
    val rawBalStr = remember(balanceText, parsedBal) { balanceText ?: parsedBal?.let { String.format("%,.0f", it) } ?: "0" }

    // The whole drawer scrolls as one column. The confirmation dialog is composed after this
    // column rather than inside it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(cardBg)
            .border(width = 1.dp, color = borderCol)
            .verticalScroll(androidx.compose.foundation.rememberScrollState())
            .padding(12.dp)
    ) {
        // 1. Header and market dropdown selection
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // onExpandedChange flips the flag on each tap of the anchor. The menu closes again on
            // an item pick or a dismiss request.
            ExposedDropdownMenuBox(
                expanded = marketExpanded,
                onExpandedChange = { marketExpanded = !marketExpanded },
                modifier = Modifier.weight(1f)
            ) {
                // Read-only display of the chosen market. It carries a green dot when either
                // session is available, a white dot otherwise, and reads "Select Market" when no
                // market could be chosen.
                OutlinedTextField(
                    value = currentMarket?.let { m ->
                        val isOpen = m.isOpenAvailable || m.isCloseAvailable
                        val statusIcon = if (isOpen) "🟢 " else "⚪ "
                        statusIcon + m.name
                    } ?: "Select Market",
                    onValueChange = {},
                    readOnly = true,
                    textStyle = androidx.compose.ui.text.TextStyle(color = textCol, fontSize = 15.sp, fontWeight = FontWeight.Bold),
                    label = { Text("Market", color = hintCol) },
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = marketExpanded) },
                    modifier = Modifier
                        .menuAnchor()
                        .fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = textCol,
                        unfocusedTextColor = textCol,
                        focusedContainerColor = cardSurface,
                        unfocusedContainerColor = cardSurface,
                        cursorColor = brandGreen,
                        focusedBorderColor = brandGreen,
                        unfocusedBorderColor = inputBorder,
                        focusedLabelColor = brandGreen,
                        unfocusedLabelColor = hintCol
                    )
                )
                // Lists sortedMarkets, so open markets come first. Closed markets can still be
                // picked and are only drawn in the hint colour.
                ExposedDropdownMenu(
                    expanded = marketExpanded,
                    onDismissRequest = { marketExpanded = false },
                    modifier = Modifier.background(cardSurface)
                ) {
                    // Picking an item sets the local market, reports it through onMarketChange and
                    // collapses the menu. The session is then derived again from the new market by
                    // the remember keyed on currentMarket, and the countdown restarts.
                    sortedMarkets.forEach { m ->
                        DropdownMenuItem(
                            text = {
                                Text(
                                    m.name,
                                    color = if (m.isOpenAvailable || m.isCloseAvailable) textCol else hintCol
                                )
                            },
                            onClick = {
                                currentMarket = m
                                onMarketChange(m)
                                session = "open"
                                marketExpanded = false
                            }
                        )
                    }
                }
            }

            // Close Button
            Box(
                modifier = Modifier
                    .size(46.dp)
                    .clip(CircleShape)
                    .background(chipBg)
                    .border(1.dp, chipBorder, CircleShape)
                    .clickable { onClose() },
                contentAlignment = Alignment.Center
            ) {
                // The circle around this icon calls onClose directly and leaves staged items as
                // they are.
                Icon(
                    Icons.Default.Close,
                    contentDescription = "Close Drawer",
                    modifier = Modifier.size(20.dp),
                    tint = hintCol
                )
            }
        }

        Spacer(Modifier.height(8.dp))

        // Session Radio Selectors (compact)
        Row(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(cardSurface).border(1.dp, borderCol, RoundedCornerShape(10.dp)).padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // A session is chosen here only by tapping, and only when the market offers it. The
            // effect keyed on currentMarket can also switch it.
            Text("Session:", color = hintCol, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            // The Open and Close rows follow the same pattern: the whole label row is clickable as
            // well as the radio, and both handlers are guarded by the availability flag.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // Open
                val openAvail = currentMarket?.isOpenAvailable == true
                // Clipped before clickable so the touch ripple follows the rounded shape. Disabled
                // when the market has no open session.
                val openShape: androidx.compose.ui.Modifier = androidx.compose.ui.Modifier
                    .clip(androidx.compose.foundation.shape.RoundedCornerShape(6.dp))
                    .clickable(enabled = openAvail) { session = "open" }
                    .padding(horizontal = 4.dp, vertical = 2.dp)
                Row(openShape, verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(
                        selected = session == "open",
                        onClick = { if (openAvail) session = "open" },
                        enabled = openAvail,
                        colors = RadioButtonDefaults.colors(
                            selectedColor = brandGreen,
                            unselectedColor = hintCol,
                            disabledSelectedColor = brandGreen.copy(alpha = 0.5f),
                            disabledUnselectedColor = if (isDark) Color(0xFF4A5568) else Color(0xFFCBD5E1)
                        )
                    )
                    Spacer(Modifier.width(2.dp))
                    // Colour priority: the selected session is green, an available one uses the
                    // normal text colour, and an unavailable one is greyed.
                    Text("Open", color = if (session == "open") brandGreen else if (openAvail) textCol else Color(if (isDark) 0xFF4A5568 else 0xFF94A3B8), fontSize = 13.sp, fontWeight = if (session == "open") FontWeight.ExtraBold else FontWeight.SemiBold)
                }
                // Close
                val closeAvail = currentMarket?.isCloseAvailable == true
                val closeShape: androidx.compose.ui.Modifier = androidx.compose.ui.Modifier
                    .clip(androidx.compose.foundation.shape.RoundedCornerShape(6.dp))
                    .clickable(enabled = closeAvail) { session = "close" }
                    .padding(horizontal = 4.dp, vertical = 2.dp)
                Row(closeShape, verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(
                        selected = session == "close",
                        onClick = { if (closeAvail) session = "close" },
                        enabled = closeAvail,
                        colors = RadioButtonDefaults.colors(
                            selectedColor = brandGreen,
                            unselectedColor = hintCol,
                            disabledSelectedColor = brandGreen.copy(alpha = 0.5f),
                            disabledUnselectedColor = if (isDark) Color(0xFF4A5568) else Color(0xFFCBD5E1)
                        )
                    )
                    Spacer(Modifier.width(2.dp))
                    // Same colour priority as the Open label: selected, then available, then
                    // greyed.
                    Text("Close", color = if (session == "close") brandGreen else if (closeAvail) textCol else Color(if (isDark) 0xFF4A5568 else 0xFF94A3B8), fontSize = 13.sp, fontWeight = if (session == "close") FontWeight.ExtraBold else FontWeight.SemiBold)
                }
            }
        }

        Spacer(Modifier.height(8.dp))

        // Countdown timer & Market status card (compact)
        val sessionIsOpen = session == "open"
        // True only when the market offers the chosen session. With no market, the let yields
        // null, which is not equal to true.
        val sessionAvailable = currentMarket?.let { if (sessionIsOpen) it.isOpenAvailable else it.isCloseAvailable } == true
        // Both conditions are needed. Example: a session that is offered but whose countdown has
        // reached 0 shows as closed, with the market's status label.
        val isMarketOpen = sessionAvailable && tickingSeconds > 0

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(
                    if (isMarketOpen) { if (isDark) Color(0xFF064E3B) else bannerMint }
                    else Color(if (isDark) 0xFF3B1820 else 0xFFFFF1F2)
                )
                .border(1.dp, if (isMarketOpen) brandGreen.copy(alpha = 0.5f) else Color(0xFFFECDD3), RoundedCornerShape(8.dp))
                .padding(horizontal = 10.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // Builds for example "⏳ OPEN CLOSES IN:" while ticking, or "🔒 CLOSE CLOSED" when the
            // session is unavailable or the countdown has run out.
            Text(
                (if (isMarketOpen) "⏳ " else "🔒 ") + session.uppercase() + (if (isMarketOpen) " CLOSES IN:" else " CLOSED"),
                color = if (isMarketOpen) { if (isDark) Color(0xFF34D399) else emeraldDark } else Color(0xFFE11D48),
                fontSize = 11.sp, fontWeight = FontWeight.Bold
            )
            // Shows the remaining time while open; otherwise shows the market's status label, or
            // "Closed" when there is no market.
            Text(
                if (isMarketOpen) formatCountdown(tickingSeconds) else (currentMarket?.statusLabel ?: "Closed"),
                color = if (isMarketOpen) { if (isDark) Color(0xFF34D399) else brandGreen } else Color(0xFFE11D48),
                fontSize = 13.sp, fontWeight = FontWeight.ExtraBold
            )
        }

        Spacer(Modifier.height(6.dp))

        // Rates row (compact)
        Row(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(Color(if (isDark) 0xFF1E293B else 0xFFF1F5F9)).border(1.dp, borderCol, RoundedCornerShape(8.dp)).padding(horizontal = 8.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceAround
        ) {
            // These payout rates are fixed text and are not read from the market.
            Text("Rates:", color = hintCol, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            val rateColor = if (isDark) Color(0xFF93C5FD) else Color(0xFF1D4ED8)
            Text("Ank 1:10", color = rateColor, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            Text("•", color = hintCol, fontSize = 9.sp)
            Text("Jodi 1:100", color = rateColor, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            Text("•", color = hintCol, fontSize = 9.sp)
            Text("SP 1:140", color = rateColor, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            Text("•", color = hintCol, fontSize = 9.sp)
            Text("DP 1:240", color = rateColor, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            Text("•", color = hintCol, fontSize = 9.sp)
            Text("TP 1:600", color = rateColor, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        }

        Spacer(Modifier.height(8.dp))

        // Tabs for the bet category
        ScrollableTabRow(
            selectedTabIndex = tab.ordinal,
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).border(1.dp, borderCol, RoundedCornerShape(8.dp)),
            containerColor = cardSurface,
            contentColor = brandGreen,
            edgePadding = 0.dp
        ) {
            // Tabs come in MatkaTab.entries order and the selected index is the ordinal, so the
            // highlighted tab always matches the tab state.
            MatkaTab.entries.forEach { t ->
                Tab(
                    selected = tab == t,
                    onClick = { tab = t },
                    text = { Text(t.name, color = if (tab == t) brandGreen else hintCol) }
                )
            }
        }

        Spacer(Modifier.height(10.dp))

        // 3. Main Content card container
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = cardSurface),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
            border = BorderStroke(1.dp, borderCol)
        ) {
            // Each tab's input state is kept separately and is not cleared when the user switches
            // tabs, so a half-typed value returns when its tab is shown again.
            Column(modifier = Modifier.padding(12.dp)) {
                // The branches here decide only what is shown. What gets staged for each tab is
                // decided again in the add button's onClick below.
                when (tab) {
                    MatkaTab.SingleAnk -> {
                        Text("Select Single Digit (0-9):", color = textCol, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(8.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth().horizontalScroll(androidx.compose.foundation.rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            (0..9).forEach { num ->
                                val sNum = num.toString()
                                // Only one digit can be selected at a time; tapping the selected
                                // digit clears the selection.
                                val isSel = selectedSingleAnk == sNum
                                Box(
                                    modifier = Modifier
                                        .size(42.dp)
                                        .clip(CircleShape)
                                        .background(if (isSel) brandGreen else chipBg)
                                        .border(1.dp, if (isSel) emeraldDark else chipBorder, CircleShape)
                                        .clickable { selectedSingleAnk = if (isSel) null else sNum },
                                    contentAlignment = Alignment.Center
                                ) {
                                    Text(sNum, color = if (isSel) Color.White else chipText, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                                }
                            }
                        }
                    }
                    MatkaTab.Jodi -> {
                        Text("Enter 2-Digit Jodi (00-99):", color = textCol, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(6.dp))
                        Row(
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // An edit is accepted only if the whole new text is at most two
                            // digits. Otherwise the old value stays, so pasting "1a" or "123"
                            // changes nothing.
                            OutlinedTextField(
                                value = jodiInput,
                                onValueChange = { input ->
                                    if (input.length <= 2 && input.all { it.isDigit() }) jodiInput = input
                                },
                                modifier = Modifier.weight(1f),
                                textStyle = androidx.compose.ui.text.TextStyle(color = textCol, fontSize = 15.sp, fontWeight = FontWeight.Bold),
                                label = { Text("Jodi", color = hintCol) },
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                                shape = RoundedCornerShape(8.dp),
                                colors = textFieldColors
                            )
                            Spacer(Modifier.width(8.dp))

                            // Family button
                            Button(
                                onClick = {
                                    if (jodiInput.length == 2 && betPoints > 0) {
                                        // Example: "12" with a wager of 10 stages eight Jodi
                                        // Family items, 12, 21, 17, 71, 62, 26, 67 and 76, adding
                                        // 80 to the total.
                                        val family = generateFamilyJodis(jodiInput)
                                        family.forEach { familyNum ->
                                            stagedItems.add(StagedBetItem(2, "Jodi Family", familyNum, "", betPoints))
                                        }
                                        // Cleared only after staging. The button is enabled only
                                        // with two digits and a positive wager, and its click
                                        // checks both again.
                                        jodiInput = ""
                                    }
                                },
                                enabled = jodiInput.length == 2 && betPoints > 0,
                                shape = RoundedCornerShape(8.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = if (isDark) Color(0xFF005C4B) else bannerMint,
                                    contentColor = if (isDark) Color(0xFF25D366) else emeraldDark,
                                    disabledContainerColor = Color(if (isDark) 0xFF2A3942 else 0xFFE2E8F0),
                                    disabledContentColor = hintCol
                                )
                            ) {
                                Text("Family")
                            }
                        }
                    }
                    // SP and DP share panaInput, so a value typed under one tab carries over to
                    // the other. The tab active when Add is pressed decides whether it is staged
                    // as sub-game 3 or 4.
                    MatkaTab.SpPana, MatkaTab.DpPana -> {
                        val isSP = tab == MatkaTab.SpPana
                        Text("Enter 3-Digit ${if (isSP) "SP" else "DP"} Pana:", color = textCol, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(6.dp))
                        OutlinedTextField(
                            value = panaInput,
                            onValueChange = { input ->
                                if (input.length <= 3 && input.all { it.isDigit() }) panaInput = input
                            },
                            modifier = Modifier.fillMaxWidth(),
                            textStyle = androidx.compose.ui.text.TextStyle(color = textCol, fontSize = 15.sp, fontWeight = FontWeight.Bold),
                            label = { Text("Pana", color = hintCol) },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            shape = RoundedCornerShape(8.dp),
                            colors = textFieldColors
                        )
                    }
                    MatkaTab.TpPana -> {
                        Text("Select or Enter 3-Digit TP Pana (Triple):", color = textCol, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(6.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth().horizontalScroll(androidx.compose.foundation.rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            // Tapping a triple puts it in tpInput, and tapping the selected one
                            // clears it.
                            listOf("000", "111", "222", "333", "444", "555", "666", "777", "888", "999").forEach { triple ->
                                val isSel = tpInput == triple
                                Box(
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(8.dp))
                                        .background(if (isSel) brandGreen else chipBg)
                                        .border(1.dp, if (isSel) emeraldDark else chipBorder, RoundedCornerShape(8.dp))
                                        .clickable { tpInput = if (isSel) "" else triple }
                                        .padding(horizontal = 9.dp, vertical = 6.dp)
                                ) {
                                    Text(triple, color = if (isSel) Color.White else chipText, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                }
                            }

                            // All 10 TP button
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(if (isDark) Color(0xFF064E3B) else bannerMint)
                                    .border(1.dp, brandGreen.copy(alpha = 0.6f), RoundedCornerShape(8.dp))
                                    .clickable {
                                        // With a wager already set, this stages all ten triples at
                                        // once. Example: a wager of 10 stages ten items and adds
                                        // 100 to the total.
                                        if (betPoints > 0) {
                                            val allTps = listOf("000", "111", "222", "333", "444", "555", "666", "777", "888", "999")
                                            allTps.forEach { tp ->
                                                stagedItems.add(StagedBetItem(5, "Triple Panna", tp, "", betPoints))
                                            }
                                            tpInput = ""
                                        } else {
                                            // With no wager yet, it only marks the selection as
                                            // "ALL", which the add button accepts as valid. Once a
                                            // wager is set, Add stages all ten triples.
                                            tpInput = "ALL"
                                        }
                                    }
                                    .padding(horizontal = 10.dp, vertical = 6.dp)
                            ) {
                                Text("✨ All 10 TP", color = if (isDark) Color(0xFF34D399) else emeraldDark, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
                            }
                        }
                        Spacer(Modifier.height(6.dp))
                        // While "ALL" is set, the field shows a label in its place; the digit
                        // filter still applies to anything typed.
                        OutlinedTextField(
                            value = if (tpInput == "ALL") "All 10 TP Selected" else tpInput,
                            onValueChange = { input ->
                                if (input.length <= 3 && input.all { it.isDigit() }) tpInput = input
                            },
                            modifier = Modifier.fillMaxWidth(),
                            textStyle = androidx.compose.ui.text.TextStyle(color = textCol, fontSize = 15.sp, fontWeight = FontWeight.Bold),
                            label = { Text("TP Pana", color = hintCol) },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            shape = RoundedCornerShape(8.dp),
                            colors = textFieldColors
                        )
                    }
                    // Bulk text is kept as typed, with no filtering. It is split into numbers only
                    // when Add is pressed.
                    MatkaTab.Bulk -> {
                        Text("Bulk Entry (e.g. 1-4-7-0):", color = textCol, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(6.dp))
                        OutlinedTextField(
                            value = bulkInput,
                            onValueChange = { bulkInput = it },
                            modifier = Modifier.fillMaxWidth(),
                            textStyle = androidx.compose.ui.text.TextStyle(color = textCol, fontSize = 15.sp, fontWeight = FontWeight.Bold),
                            label = { Text("Numbers", color = hintCol) },
                            shape = RoundedCornerShape(8.dp),
                            colors = textFieldColors
                        )
                    }
                }

                // The amount field keeps only digits and at most six of them, so "1,2a34" becomes
                // "1234", and the largest wager is 999999. An empty field sets the wager to 0.
                Spacer(Modifier.height(10.dp))

                // 4. Wager amount row
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // The label truncates the wager to a whole number, for example 150.0 shows as
                    // ₹150. A zero wager shows the prompt to select points instead.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Wager: ", color = hintCol, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        Text(
                            if (betPoints > 0) "₹${betPoints.toInt()}" else "₹0 (Select Points)",
                            color = if (betPoints > 0) brandGreen else hintCol,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.ExtraBold
                        )
                    }
                    // Inline amount editor
                    OutlinedTextField(
                        value = customAmountInput,
                        onValueChange = { input ->
                            val cleanInput = input.filter { it.isDigit() }.take(6)
                            customAmountInput = cleanInput
                            betPoints = cleanInput.toDoubleOrNull() ?: 0.0
                        },
                        modifier = Modifier.width(110.dp).height(50.dp),
                        singleLine = true,
                        textStyle = androidx.compose.ui.text.TextStyle(color = textCol, fontSize = 12.sp, fontWeight = FontWeight.Bold),
                        placeholder = { Text("Amount", color = hintCol, fontSize = 12.sp) },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        shape = RoundedCornerShape(8.dp),
                        colors = textFieldColors
                    )
                }

                Spacer(Modifier.height(8.dp))

                // Quick select chips
                Row(
                    modifier = Modifier.fillMaxWidth().horizontalScroll(androidx.compose.foundation.rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A chip adds its value to the current wager, or replaces it when the wager is
                    // not positive. Example: 0, then +50, then +100 gives 150, and the amount
                    // field shows "150".
                    listOf(10, 50, 100, 500).forEach { pts ->
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(12.dp))
                                .background(chipBg)
                                .border(1.dp, chipBorder, RoundedCornerShape(12.dp))
                                .clickable {
                                    betPoints = if (betPoints <= 0) pts.toDouble() else betPoints + pts
                                    customAmountInput = betPoints.toInt().toString()
                                }
                                .padding(horizontal = 10.dp, vertical = 6.dp)
                        ) {
                            Text("+₹$pts", color = chipText, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(12.dp))
                            .background(Color(if (isDark) 0xFF3B1820 else 0xFFFFF1F2))
                            .border(1.dp, Color(if (isDark) 0xFF701A2A else 0xFFFECDD3), RoundedCornerShape(12.dp))
                            .clickable {
                                // Resets the wager and empties the amount field. Items already
                                // staged keep their own amounts.
                                betPoints = 0.0
                                customAmountInput = ""
                            }
                            .padding(horizontal = 10.dp, vertical = 6.dp)
                    ) {
                        Text("Clear", color = Color(0xFFF43F5E), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }
                }

                Spacer(Modifier.height(10.dp))

                // Card Action Button
                val currentMarketIsOpen = currentMarket?.let { it.isOpenAvailable || it.isCloseAvailable } == true
                // Checks only the flag for the chosen session. The countdown is not consulted
                // here, so Add stays enabled when a session is flagged available even after its
                // ticker reaches 0.
                val currentSessionOpen = if (session == "open") currentMarket?.isOpenAvailable == true else currentMarket?.isCloseAvailable == true
                // A per-tab check of the input alone: one selected digit, exactly 2 digits,
                // exactly 3 digits, 3 digits or "ALL", or any non-blank bulk text.
                val isFormValid = when (tab) {
                    MatkaTab.SingleAnk -> selectedSingleAnk != null
                    MatkaTab.Jodi -> jodiInput.length == 2
                    MatkaTab.SpPana, MatkaTab.DpPana -> panaInput.length == 3
                    MatkaTab.TpPana -> tpInput.length == 3 || tpInput == "ALL"
                    MatkaTab.Bulk -> bulkInput.isNotBlank()
                }
                // All four conditions must hold for the button to be enabled. The button label
                // below reports the first one that fails.
                val addButtonEnabled = currentMarketIsOpen && currentSessionOpen && isFormValid && betPoints > 0

                Button(
                    onClick = {
                        if (betPoints > 0 && isFormValid) {
                            // Each branch stages one or more items with the current wager and then
                            // clears only that tab's input, so the wager stays set for the next
                            // entry.
                            when (tab) {
                                MatkaTab.SingleAnk -> {
                                    // Staged with sub-game id 1, after which the digit selection
                                    // is cleared.
                                    selectedSingleAnk?.let { num ->
                                        stagedItems.add(StagedBetItem(1, "Single Digit", num, "", betPoints))
                                        selectedSingleAnk = null
                                    }
                                }
                                MatkaTab.Jodi -> {
                                    if (jodiInput.length == 2) {
                                        // Staged with sub-game id 2. This adds the single jodi as
                                        // typed, whereas the Family button adds the whole family.
                                        stagedItems.add(StagedBetItem(2, "Jodi Digit", jodiInput, "", betPoints))
                                        jodiInput = ""
                                    }
                                }
                                MatkaTab.SpPana -> {
                                    if (panaInput.length == 3) {
                                        // Staged with sub-game id 3 on the SP tab.
                                        stagedItems.add(StagedBetItem(3, "Single Panna", panaInput, "", betPoints))
                                        panaInput = ""
                                    }
                                }
                                MatkaTab.DpPana -> {
                                    if (panaInput.length == 3) {
                                        // Staged with sub-game id 4 on the DP tab, from the same
                                        // shared panaInput.
                                        stagedItems.add(StagedBetItem(4, "Double Panna", panaInput, "", betPoints))
                                        panaInput = ""
                                    }
                                }
                                MatkaTab.TpPana -> {
                                    // "ALL" expands to the ten triples, each at the full wager.
                                    // Example: a wager of 20 stages ten items totalling 200.
                                    if (tpInput == "ALL") {
                                        val allTps = listOf("000", "111", "222", "333", "444", "555", "666", "777", "888", "999")
                                        allTps.forEach { tp ->
                                            stagedItems.add(StagedBetItem(5, "Triple Panna", tp, "", betPoints))
                                        }
                                        tpInput = ""
                                    } else if (tpInput.length == 3) {
                                        stagedItems.add(StagedBetItem(5, "Triple Panna", tpInput, "", betPoints))
                                        tpInput = ""
                                    }
                                }
                                MatkaTab.Bulk -> {
                                    // Splits on runs of commas, hyphens and whitespace, and drops
                                    // empty pieces. Example: "1-4-7-0" gives 1, 4, 7, 0, and "12,
                                    // 345 6" gives 12, 345, 6.
                                    val splitNums = bulkInput.split(Regex("[,\\-\\s]+")).filter { it.isNotEmpty() }
                                    splitNums.forEach { num ->
                                        val subGameId = when (num.length) { 1 -> 1; 2 -> 2; else -> 3 }
                                        val subGameName = when (num.length) { 1 -> "Single Digit"; 2 -> "Jodi Digit"; else -> "Panna" }
                                        stagedItems.add(StagedBetItem(subGameId, subGameName, num, "", betPoints))
                                    }
                                    bulkInput = ""
                                }
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = addButtonEnabled,
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = brandGreen,
                        contentColor = Color.White,
                        disabledContainerColor = Color(if (isDark) 0xFF2A3942 else 0xFFCBD5E1),
                        disabledContentColor = hintCol
                    )
                ) {
                    // Reports the first failing condition, in order. Example: an open market whose
                    // close session is unavailable, with "close" chosen, reads "CLOSE Session
                    // Closed" whatever was entered.
                    val btnText = when {
                        !currentMarketIsOpen -> "Market Closed for Today"
                        !currentSessionOpen -> "${session.uppercase()} Session Closed"
                        !isFormValid -> when (tab) {
                            MatkaTab.SingleAnk -> "Select Digit (0-9)"
                            MatkaTab.Jodi -> "Enter 2-Digit Jodi"
                            MatkaTab.SpPana, MatkaTab.DpPana -> "Enter 3-Digit Pana"
                            MatkaTab.TpPana -> "Select or Enter TP Pana"
                            MatkaTab.Bulk -> "Enter Bulk Numbers"
                        }
                        betPoints <= 0 -> "Select Wager Amount"
                        else -> "+ ADD TO BET SLIP"
                    }
                    Text(btnText, fontWeight = FontWeight.Bold)
                }
            }
        }

        // 5. Staged bets list
        if (stagedItems.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            // The header and the list below appear only once at least one item is staged.
            Text("📋 STAGED ITEMS (${stagedItems.size} Bets):", color = textCol, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            // Fixed height: a LazyColumn inside a verticalScroll Column needs a bounded height
            LazyColumn(
                modifier = Modifier.height(120.dp)
            ) {
                // Items have no key, so rows are matched by position. The close circle on each row
                // calls stagedItems.remove(item), which removes the first element equal to that
                // item, and the total, the warning and the send button update on the next
                // recomposition.
                items(stagedItems) { item ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .background(cardSurface)
                            .border(1.dp, borderCol, RoundedCornerShape(8.dp))
                            .padding(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(item.subGameName, color = textCol, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            // Shows the amount truncated to a whole number, as in the wager label.
                            Text("Digit: ${item.number} • ₹${item.amount.toInt()}", color = textCol, fontSize = 11.sp, fontWeight = FontWeight.Medium)
                        }
                        // Remove Button
                        Box(
                            modifier = Modifier
                                .size(32.dp)
                                .clip(CircleShape)
                                .background(Color(0xFFFEF2F2))
                                .clickable { stagedItems.remove(item) },
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(Icons.Default.Close, contentDescription = "Remove", modifier = Modifier.size(14.dp), tint = Color(0xFFEF4444))
                        }
                    }
                    Spacer(Modifier.height(4.dp))
                }
            }

            // Warning banner
            if (isInsufficient) {
                // Shown while the staged total exceeds the parsed balance, using the display
                // string chosen in rawBalStr.
                Spacer(Modifier.height(6.dp))
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color(if (isDark) 0xFF3B1820 else 0xFFFEF2F2))
                        .border(1.dp, Color(if (isDark) 0xFF701A2A else 0xFFFCA5A5), RoundedCornerShape(8.dp))
                        .padding(horizontal = 10.dp, vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        "⚠️ Amount exceeds balance (₹$rawBalStr available)",
                        color = Color(0xFFEF4444),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            Spacer(Modifier.height(8.dp))

            // Send Slip final Submit Card
            val finalSendEnabled = stagedItems.isNotEmpty() && !isInsufficient
            // Feeds the plural in the send label. Example: 3 items totalling 150 read "Send Slip •
            // 3 Bets (₹150)".
            val totalBetsCount = stagedItems.size

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Column {
                    Text("Grand Total", color = hintCol, fontSize = 11.sp, fontWeight = FontWeight.Medium)
                    Text(
                        "₹${stagedTotal.toInt()}",
                        color = if (isInsufficient) Color(0xFFEF4444) else brandGreen,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                }
                // The gradient and the clickable both follow finalSendEnabled. The click only
                // opens the confirmation dialog; nothing is sent from here.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(
                            if (finalSendEnabled) Brush.horizontalGradient(listOf(brandGreen, Color(0xFF059669), emeraldDark))
                            else Brush.horizontalGradient(listOf(Color(0xFF94A3B8), Color(0xFFCBD5E1)))
                        )
                        .clickable(enabled = finalSendEnabled) {
                            // Ask for confirmation before the slip is sent
                            val target = currentMarket ?: markets.firstOrNull()
                            // The market falls back to the first entry of the caller's markets
                            // argument, not of the loaded list. With no market at all, the dialog
                            // is not opened.
                            if (target != null && stagedItems.isNotEmpty() && !isInsufficient) {
                                showConfirmDialog = true
                            }
                        }
                        .padding(horizontal = 14.dp, vertical = 11.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Row(
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(Icons.Default.Send, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color.White)
                        Spacer(Modifier.width(6.dp))
                        val labelText = if (stagedItems.isEmpty()) "Add Bets Above" else "Send Slip • $totalBetsCount ${if (totalBetsCount == 1) "Bet" else "Bets"} (₹${stagedTotal.toInt()})"
                        Text(labelText, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }

    // Composed after the main column and outside it. It rechecks for a market and staged items
    // before showing, so if the list empties while the flag is set, nothing is drawn.
    if (showConfirmDialog) {
        val dialogMarket = currentMarket ?: markets.firstOrNull()
        if (dialogMarket != null && stagedItems.isNotEmpty()) {
            // Receives a snapshot of the staged items. A null balance is passed as 0.0, so the
            // wallet line then starts from 0.
            BetSlipConfirmationDialog(
                dialogMarket,
                session,
                stagedItems.toList(),
                stagedTotal,
                balance ?: 0.0,
                { showConfirmDialog = false },
                {
                    // The list is copied before it is cleared, so onSendSlip receives the items
                    // even if it keeps the list. The slip is sent with the session chosen at that
                    // moment, and the drawer closes only after the send callback returns.
                    onSendSlip(dialogMarket, session, stagedItems.toList())
                    stagedItems.clear()
                    showConfirmDialog = false
                    onClose()
                }
            )
        }
    }
}

/**
 * Returns the family of a two-digit jodi: both digits, their cut digits, and every
 * ordering of them, without duplicates. Any other input is returned on its own.
 */
fun generateFamilyJodis(jodi: String): List<String> {
    // Any input that is not two characters, including an empty string, comes back unchanged as a
    // one-item list.
    if (jodi.length != 2) {
        return listOf(jodi)
    }
    // digitToInt throws for a non-digit character, so callers must pass only digits; the drawer's
    // Jodi field allows nothing else.
    val first = jodi[0].digitToInt()
    val second = jodi[1].digitToInt()

    // The cut of a digit is the digit five steps ahead on the 0-9 wheel.
    fun cut(digit: Int): Int = (digit + 5) % 10

    // Example: "12" gives cuts 6 and 7. "16" gives cuts 6 and 1, so the cut of each digit is the
    // other digit.
    val firstCut = cut(first)
    val secondCut = cut(second)
    // The LinkedHashSet keeps first-seen order and drops repeats. "12" yields eight jodis: 12, 21,
    // 17, 71, 62, 26, 67, 76. "11" yields only 11, 16, 61, 66, and "16" yields 16, 61, 11, 66.
    return linkedSetOf(
        "$first$second",
        "$second$first",
        "$first$secondCut",
        "$secondCut$first",
        "$firstCut$second",
        "$second$firstCut",
        "$firstCut$secondCut",
        "$secondCut$firstCut"
    ).toList()
}

/** Seconds left as HH:MM:SS; anything below zero reads 00:00:00. */
fun formatCountdown(secs: Int): String {
    // Negative input is clamped to 0, so -5 reads 00:00:00.
    val s = secs.coerceAtLeast(0)
    // Example: 3725 seconds gives 1 hour, 125 % 60 ... rather 3725 % 3600 = 125, which is 2
    // minutes, and 5 seconds, so "01:02:05". Hours are not wrapped at 24, so 90000 reads
    // "25:00:00".
    return String.format("%02d:%02d:%02d", s / 3600, s % 3600 / 60, s % 60)
}

/** Last look at the slip before it is sent: market, session, every staged bet, total and wallet. */
@Composable
fun BetSlipConfirmationDialog(
    market: MatkaMarket,
    session: String,
    items: List<StagedBetItem>,
    total: Double,
    balance: Double,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    // Tapping outside the dialog or pressing Cancel calls onDismiss. Only the confirm button calls
    // onConfirm.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Confirm Bet Slip", fontWeight = FontWeight.Bold) },
        text = {
            Column {
                Text("${market.name} • ${session.uppercase()}", fontWeight = FontWeight.Bold, color = brandGreen)
                Spacer(Modifier.height(6.dp))
                // The list area is 22 dp per item, for up to six items, then scrolls. Example: 3
                // items give 66 dp, and 10 items stay at 132 dp with scrolling.
                Column(Modifier.height((items.size.coerceAtMost(6) * 22).dp).verticalScroll(androidx.compose.foundation.rememberScrollState())) {
                    items.forEach { item ->
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                            Text("${item.subGameName} ${item.number}", fontSize = 13.sp)
                            Text("₹${item.amount.toInt()}", fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
                HorizontalDivider(Modifier.padding(vertical = 6.dp))
                Text("Total: ₹${total.toInt()} (${items.size} ${if (items.size == 1) "Bet" else "Bets"})", fontWeight = FontWeight.ExtraBold)
                // Shows the wallet minus the total, both truncated to whole rupees. Example: 500
                // and 120 give "After slip: ₹380". A total larger than the wallet shows a negative
                // figure.
                Text("Wallet: ₹${balance.toInt()} • After slip: ₹${(balance - total).toInt()}", fontSize = 12.sp)
            }
        },
        confirmButton = { Button(onClick = onConfirm, colors = ButtonDefaults.buttonColors(containerColor = brandGreen)) { Text("Confirm & Send") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}
