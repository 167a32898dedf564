/*
 * Adds a Users menu row to a lazy list; tapping it calls goto with AdminSection.Users, so the
 * caller handles navigation.
 */
package com.norneren.chat.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.People
import androidx.compose.runtime.Composable

@Composable
private fun LazyItemScope.adminUsersItem(goto: (AdminSection) -> Unit) {
    MenuRow(Icons.Default.People, "Users", "Search and take action") { goto(AdminSection.Users) }
}
