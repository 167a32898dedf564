/*
 * Draws a pager row with Previous and Next buttons on either side of the current page number. Both
 * buttons change the shared page state, which the caller owns, so any code that reads that state
 * recomposes and can load the new page. The total state only decides whether Next is enabled.
 */
package com.norneren.chat.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.norneren.chat.ui.theme.textMuted

class AdminUsersPageItem(
    private val page: MutableIntState,
    private val total: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Row(
            Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            TextButton(
                onClick = {
                    if (page.intValue > 1) {
                        page.intValue = page.intValue - 1
                    }
                },
                enabled = page.intValue > 1,
            ) {
                Text("Previous")
            }
            // Pages are numbered from 1, and this label shows the page state as it is.
            Text(
                "Page ${page.intValue}",
                modifier = Modifier.align(Alignment.CenterVertically),
                color = textMuted,
            )
            TextButton(
                onClick = {
                    page.intValue = page.intValue + 1
                },
                // 40 users per page
                enabled = page.intValue * 40 < total.intValue,
            ) {
                Text("Next")
            }
        }
    }
}
