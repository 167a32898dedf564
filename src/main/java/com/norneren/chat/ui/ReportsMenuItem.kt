/*
 * Reports menu row that shows the open-report count; clicking it sends AdminSection.Reports to
 * onSection.
 */
package com.norneren.chat.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Flag
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal fun ReportsMenuItem(openReports: Int, onSection: (AdminSection) -> Unit): @Composable LazyItemScope.() -> Unit = {
    val subtitle = "Moderation queue" + if (openReports > 0) " · $openReports open" else ""
    MenuRow(
        Icons.Default.Flag,
        "Reports",
        subtitle,
        remember(onSection) { { onSection.invoke(AdminSection.Reports) } }
    )
}
