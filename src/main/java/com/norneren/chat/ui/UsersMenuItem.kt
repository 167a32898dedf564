/*
 * Users menu row whose subtitle carries the user count; clicking it sends AdminSection.Users to
 * onSection.
 */
package com.norneren.chat.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.People
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal fun UsersMenuItem(users: Int, onSection: (AdminSection) -> Unit): @Composable LazyItemScope.() -> Unit = {
    val subtitle = if (users > 0) "Search and manage · $users" else "Search, inspect, take action"
    MenuRow(
        Icons.Default.People,
        "Users",
        subtitle,
        remember(onSection) { { onSection.invoke(AdminSection.Users) } }
    )
}
