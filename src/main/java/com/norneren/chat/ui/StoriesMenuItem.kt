/*
 * Status-post menu row; clicking it passes AdminSection.Stories to onSection.
 */
package com.norneren.chat.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Returns a LazyItemScope content lambda whose remembered click handler is replaced only when
 * onSection changes.
 */
internal fun StoriesMenuItem(onSection: (AdminSection) -> Unit): @Composable LazyItemScope.() -> Unit = {
    MenuRow(
        Icons.Default.Image,
        "Status posts",
        "Live 24h statuses",
        remember(onSection) { { onSection.invoke(AdminSection.Stories) } }
    )
}
