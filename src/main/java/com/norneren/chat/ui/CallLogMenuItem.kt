/*
 * Admin menu row for the call log; clicking it passes AdminSection.CallLog to onSection.
 */
package com.norneren.chat.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * The result is an item body for a lazy list, and its click lambda is remembered for each
 * onSection instance.
 */
internal fun CallLogMenuItem(onSection: (AdminSection) -> Unit): @Composable LazyItemScope.() -> Unit = {
    MenuRow(
        Icons.Default.Call,
        "Call log",
        "Recent voice and video",
        remember(onSection) { { onSection.invoke(AdminSection.CallLog) } }
    )
}
