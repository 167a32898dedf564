/*
 * Admin menu row for Analytics; clicking it passes AdminSection.Analytics to onSection.
 */
package com.norneren.chat.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Returns a LazyItemScope composable lambda, and remember keyed on onSection reuses one click
 * lambda until a different callback arrives.
 */
internal fun AnalyticsMenuItem(onSection: (AdminSection) -> Unit): @Composable LazyItemScope.() -> Unit = {
    MenuRow(
        Icons.Default.BarChart,
        "Analytics",
        "Trends, types, top senders",
        remember(onSection) { { onSection.invoke(AdminSection.Analytics) } }
    )
}
