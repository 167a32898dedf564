package com.norneren.chat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallMade
import androidx.compose.material.icons.filled.CallMissed
import androidx.compose.material.icons.filled.CallReceived
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norneren.chat.data.CallRow
import com.norneren.chat.ui.theme.onSurface
import com.norneren.chat.ui.theme.pageBg
import com.norneren.chat.ui.theme.textMuted

/**
 * Both aliases point to the same objects, not copies.
 */
val TringI18n: NorneRenI18n = NorneRenI18n

val TringStrings: NorneRenStrings = NorneRenStrings

@Composable
fun ProvideNorneRenFont(content: @Composable () -> Unit) {
    val ctx = LocalContext.current
    // load runs only when this composable first enters composition; the remembered true has no use
    // beyond holding that slot.
    remember { NorneRenI18n.load(ctx); true }
    val base = LocalDensity.current
    // Apply the user's font scale on top of the system one
    val scale = NorneRenI18n.getFontScale()
    // Only sp sizes change, because density is kept. For example, a system scale of 1.15 times a
    // user scale of 1.2 gives 1.38.
    CompositionLocalProvider(
        LocalDensity provides Density(base.density, base.fontScale * scale),
        content = content
    )
}

@Composable
fun ProvideTringFont(content: @Composable () -> Unit) = ProvideNorneRenFont(content)

@Composable
fun CallsScreen(
    calls: List<CallRow>,
    onCall: (CallRow, Boolean) -> Unit = { _, _ -> },
    showTitle: Boolean = false
) {
    // The tab selection resets to All on a configuration change, since remember is not saved
    // across it.
    var tab by remember { mutableIntStateOf(0) }
    val tabs = listOf("All", "In", "Out", "Missed")
    // The Missed tab needs the status to equal MISSED exactly, ignoring case. The icon and tint
    // below only need it to contain MISSED.
    val shown = calls.filter {
        when (tab) {
            // The In tab also lists missed incoming calls, since it checks direction only.
            1 -> !it.outgoing
            2 -> it.outgoing
            3 -> it.status.equals("MISSED", true)
            else -> true
        }
    }
    ProvideNorneRenFont {
        Column(Modifier.fillMaxSize().background(pageBg)) {
            if (showTitle) {
                Text(
                    NorneRenStrings.calls,
                    color = onSurface,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(16.dp)
                )
            }
            ScrollableTabRow(
                selectedTabIndex = tab,
                containerColor = pageBg,
                edgePadding = 12.dp,
                tabs = {
                    tabs.forEachIndexed { i, label ->
                        Tab(
                            selected = tab == i,
                            onClick = { tab = i },
                            text = { Text(label, color = onSurface) }
                        )
                    }
                }
            )
            // This message also shows when the calls exist but the selected tab filters them all
            // out.
            if (shown.isEmpty()) {
                Text(
                    "No call history yet.",
                    color = textMuted,
                    modifier = Modifier.padding(16.dp)
                )
            } else {
                LazyColumn {
                    // Ids must be unique within the list, because LazyColumn throws on duplicate
                    // keys.
                    items(shown, key = { it.id }) { row ->
                        val icon = when {
                            row.status.contains("MISSED", true) -> Icons.Filled.CallMissed
                            row.outgoing -> Icons.Filled.CallMade
                            else -> Icons.Filled.CallReceived
                        }
                        val tint = if (row.status.contains(
                                "MISSED",
                                true
                            )
                        ) androidx.compose.ui.graphics.Color(0xFFDC2626) else com.norneren.chat.ui.theme.Teal
                        // The supporting line capitalises the kind, so VIDEO reads as "Video · "
                        // followed by the formatted time.
                        ListItem(
                            leadingContent = {
                                Icon(
                                    icon,
                                    null,
                                    tint = tint,
                                    modifier = Modifier.size(18.dp)
                                )
                            },
                            headlineContent = { Text(row.otherName, color = onSurface) },
                            supportingContent = {
                                Text(
                                    "${
                                        row.type.lowercase().replaceFirstChar { it.uppercase() }
                                    } · ${com.norneren.chat.ui.components.timeAgo(row.createdAt)}",
                                    color = textMuted
                                )
                            },
                            trailingContent = {
                                TextButton(onClick = { onCall(row, row.type == "VIDEO") }) {
                                    // The kind check is case-sensitive, so a lowercase "video"
                                    // gets the voice icon and a false video flag.
                                    Icon(
                                        if (row.type == "VIDEO") Icons.Filled.Videocam else Icons.Filled.Call,
                                        null
                                    )
                                }
                            }
                        )
                    }
                }
            }
        }
    }
}
