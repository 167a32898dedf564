/*
 * Admin menu row that sends AdminSection.Groups to onSection on click.
 */
package com.norneren.chat.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Icon, title and subtitle are fixed, so only onSection varies, and it keys the remembered click
 * lambda.
 */
internal fun GroupsMenuItem(onSection: (AdminSection) -> Unit): @Composable LazyItemScope.() -> Unit = {
    MenuRow(
        Icons.Default.Groups,
        "Groups",
        "Inspect or delete groups",
        remember(onSection) { { onSection.invoke(AdminSection.Groups) } }
    )
}
