/*
 * Admin menu row for referrals; clicking it passes AdminSection.Referrals to onSection.
 */
package com.norneren.chat.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * The click lambda is remembered with onSection as its key, so recompositions reuse it unless a
 * new callback is supplied.
 */
internal fun ReferralsMenuItem(onSection: (AdminSection) -> Unit): @Composable LazyItemScope.() -> Unit = {
    MenuRow(
        Icons.Default.CardGiftcard,
        "Referrals",
        "Invite codes and usage",
        remember(onSection) { { onSection.invoke(AdminSection.Referrals) } }
    )
}
