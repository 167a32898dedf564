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
    text0: String,
    text1: String,
    text2: String,
    text3: String,
    other: AdminSection,
    content1: (String, String) -> Unit,
    content2: (String, String) -> Unit,
    onBack: () -> Unit
) {
    adminScreenContent(api, section, onSelect, text0, text1, text2, text3, other, content1, content2, onBack)
}
