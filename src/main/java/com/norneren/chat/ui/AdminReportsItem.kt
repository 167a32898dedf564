/*
 * Adds a Reports menu row to a lazy list; tapping it calls goto with AdminSection.Reports, so the
 * caller handles navigation.
 */
package com.norneren.chat.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Flag
import androidx.compose.runtime.Composable

@Composable
private fun LazyItemScope.adminReportsItem(goto: (AdminSection) -> Unit) {
    MenuRow(Icons.Default.Flag, "Reports", "Moderation queue") {
        goto(AdminSection.Reports)
    }
}
