/*
 * Adds a Broadcast menu row to a lazy list; tapping it calls goto with AdminSection.Broadcast, so
 * the caller handles navigation.
 */
package com.norneren.chat.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.adminBroadcastItem(goto: (AdminSection) -> Unit) {
    MenuRow(Icons.Default.Campaign, "Broadcast", "Message everyone") { goto(AdminSection.Broadcast) }
}
