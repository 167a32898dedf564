/*
 * Admin menu row for app settings; clicking it passes AdminSection.Config to onSection.
 */
package com.norneren.chat.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Remembering the click lambda under the onSection key avoids building a new lambda on every
 * recomposition.
 */
internal fun ConfigMenuItem(onSection: (AdminSection) -> Unit): @Composable LazyItemScope.() -> Unit = {
    MenuRow(
        Icons.Default.Settings,
        "Config",
        "App settings",
        remember(onSection) { { onSection.invoke(AdminSection.Config) } }
    )
}
