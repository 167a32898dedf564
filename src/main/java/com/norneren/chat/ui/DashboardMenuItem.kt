/*
 * Admin menu row that sends AdminSection.Dashboard to onSection on click.
 */
package com.norneren.chat.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Returned as a LazyItemScope content lambda, its remembered click handler is rebuilt only when
 * onSection changes.
 */
internal fun DashboardMenuItem(onSection: (AdminSection) -> Unit): @Composable LazyItemScope.() -> Unit = {
    MenuRow(
        Icons.Default.Dashboard,
        "Dashboard",
        "Live stats and activity",
        remember(onSection) { { onSection.invoke(AdminSection.Dashboard) } }
    )
}
