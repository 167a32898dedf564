/*
 * Renders one moderation report, picked by index from a list of JSON objects, as a rounded Compose
 * card. The class holds the list, a callback for opening a user, a coroutine scope and API, and
 * three mutable states owned by the caller. The resolve and dismiss handlers get the scope, the
 * API, the report, loading and rows, and the suspend handler gets the report and confirmSuspend.
 * Through them the card's actions reach state that the surrounding screen also reads. Moderation
 * actions appear only while a report's status is exactly "OPEN".
 */
package com.norneren.chat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norneren.chat.data.Api
import com.norneren.chat.ui.components.timeAgo
import com.norneren.chat.ui.theme.getChipBg
import com.norneren.chat.ui.theme.getEmerald
import com.norneren.chat.ui.theme.getOnSurface
import com.norneren.chat.ui.theme.getTextMuted

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

/**
 * One report card.
 */
internal class AdminReportItem(
    private val items: List<JSONObject>,
    private val onOpen: (String, JSONObject) -> Unit,
    private val coroutineScope: kotlinx.coroutines.CoroutineScope,
    private val api: Api,
    private val loading: MutableState<Boolean>,
    private val rows: MutableState<List<JSONObject>>,
    private val confirmSuspend: MutableState<JSONObject?>
) {

    /**
     * Called once per lazy-list row with that row's index; i must be within items, or the list
     * lookup throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val r = items[i]
        // optJSONObject yields null when the key is missing or is not an object, and each party's
        // links and chips below are skipped on null.
        val reporter = r.optJSONObject("reporter")
        val reported = r.optJSONObject("reported")

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(getChipBg())
                .padding(14.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = r.optString("reason"),
                    modifier = Modifier.weight(1f),
                    color = getOnSurface(),
                    fontWeight = FontWeight.SemiBold
                )
                // optString gives an empty string for a missing status, which falls to the muted
                // colour in the else branch.
                val status = r.optString("status")
                // Open reports are highlighted in amber, resolved ones in green.
                Text(
                    text = status,
                    color = when (status) {
                        "OPEN" -> Color(0xFFD97706)
                        "RESOLVED" -> getEmerald()
                        else -> getTextMuted()
                    },
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            // The "?" fallback shows only when the whole reporter or reported object is absent. A
            // present object without fullName gives an empty name, so the line can read " reported
            // Alice".
            Text(
                text = (reporter?.optString("fullName") ?: "?") + " reported " + (reported?.optString("fullName") ?: "?"),
                color = getTextMuted(),
                fontSize = 13.sp,
                modifier = Modifier.padding(top = 4.dp)
            )
            Row(
                modifier = Modifier.padding(top = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                if (reporter != null) {
                    // Keying remember on onOpen and reporter keeps the same click lambda across
                    // recompositions until either changes. The trailing Unit gives the lambda the
                    // () -> Unit type that clickable expects.
                    val reporterClick = remember(onOpen, reporter) {
                        {
                            onOpen("User", reporter)
                            Unit
                        }
                    }
                    Text(
                        text = "Reporter",
                        modifier = Modifier.clickable(onClick = reporterClick),
                        color = getEmerald(),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
            // Blank or missing details produce no text at all, so no empty padded line takes up
            // space.
            if (r.optString("details").isNotBlank()) {
                Text(
                    text = r.optString("details"),
                    color = getOnSurface(),
                    fontSize = 13.sp,
                    modifier = Modifier.padding(top = 6.dp)
                )
            }
            // The raw createdAt string goes to timeAgo as-is, with no parsing here.
            Text(
                text = timeAgo(r.optString("createdAt")),
                color = getTextMuted(),
                fontSize = 11.sp,
                modifier = Modifier.padding(top = 4.dp)
            )
            // horizontalScroll lets up to four chips overflow a narrow card without wrapping or
            // clipping.
            Row(
                modifier = Modifier
                    .padding(top = 10.dp)
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // "View" opens the reported user, while the "Reporter" link above opens the
                // reporter, both under the "User" type.
                if (reported != null) {
                    val viewClick = remember(onOpen, reported) {
                        {
                            onOpen("User", reported)
                            Unit
                        }
                    }
                    ActionChip("View", onClick = viewClick)
                }
                // Any status other than "OPEN", including RESOLVED or a missing one, shows no
                // moderation chips.
                if (r.optString("status") == "OPEN") {
                    // Each handler is remembered per report object, so a new report instance at
                    // this index builds fresh handlers bound to it.
                    val resolveClick = remember(coroutineScope, api, r) { ResolveReportClick(coroutineScope, api, r, loading, rows) }
                    ActionChip("Resolve", onClick = resolveClick)
                    val dismissClick = remember(coroutineScope, api, r) { DismissReportClick(coroutineScope, api, r, loading, rows) }
                    ActionChip("Dismiss", muted = true, onClick = dismissClick)
                    // Suspend is handed only the report and confirmSuspend, not the API.
                    val suspendClick = remember(r) { ConfirmSuspendClick(r, confirmSuspend) }
                    ActionChip("Suspend", danger = true, onClick = suspendClick)
                }
            }
        }
    }
}
