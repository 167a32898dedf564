package com.norneren.chat.ui

import androidx.compose.runtime.Composable
import com.norneren.chat.data.Api

/**
 * Forwards the values untouched, in the same order, to the admin screen.
 */
@Composable
internal fun AdminScreen(
    api: Api,
    section: AdminSection,
    onSelect: (AdminSection) -> Unit,
    userId: String,
    userName: String,
    convId: String,
    convTitle: String,
    returnTo: AdminSection,
    onOpenUser: (String, String) -> Unit,
    onOpenThread: (String, String) -> Unit,
    onBack: () -> Unit
) {
    adminScreenContent(api, section, onSelect, userId, userName, convId, convTitle, returnTo, onOpenUser, onOpenThread, onBack)
}
