/*
 * Renders one entry of a shared list of JSON records as a rounded card, with the record's "code"
 * field in monospace and a status line below it. The class holds the list and a callback. Calling
 * it with a lazy item scope and a position reads that record and builds the card. If the record
 * carries a "usedByUser" object, the status names that user, and tapping it passes the user's id
 * and full name to the callback. Otherwise it shows a muted "Unused".
 */
package com.norneren.chat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norneren.chat.ui.theme.chipBg
import com.norneren.chat.ui.theme.emerald
import com.norneren.chat.ui.theme.onSurface
import com.norneren.chat.ui.theme.textMuted

import org.json.JSONObject

// One row of the list: the code and, if set, the user who used it.
internal class AdminUserPageItemContent(
    private val items: List<JSONObject>,
    private val onOpenUser: (String, String) -> Unit
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int
    ) {
        // The position must be inside the list, or the index lookup throws.
        val item = items[i]
        // optJSONObject gives null when the key is absent or not an object, and null selects the
        // "Unused" branch.
        val usedBy = item.optJSONObject("usedByUser")
        // The modifier order matters: the outer padding spaces the cards apart, the clip rounds
        // the background, and the inner padding sits inside the coloured area.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 6.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(chipBg)
                .padding(14.dp)
        ) {
            Text(
                item.optString("code"),
                color = onSurface,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.Monospace
            )
            if (usedBy != null) {
                Text(
                    "Used by " + usedBy.optString("fullName"),
                    modifier = Modifier
                        .padding(top = 4.dp)
                        .clickable { onOpenUser(usedBy.optString("id"), usedBy.optString("fullName")) },
                    color = emerald,
                    fontSize = 13.sp
                )
            } else {
                Text(
                    "Unused",
                    modifier = Modifier.padding(top = 4.dp),
                    color = textMuted,
                    fontSize = 13.sp
                )
            }
        }
    }
}
