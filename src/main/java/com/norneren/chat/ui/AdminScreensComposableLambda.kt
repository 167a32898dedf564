package com.norneren.chat.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import com.norneren.chat.data.Api

internal class AdminScreensComposableLambda(
    val api: Api,
    val section: AdminSection,
    val onSelect: (AdminSection) -> Unit,
    val text0: String,
    val text1: String,
    val text2: String,
    val text3: String,
    val other: AdminSection,
    val content1: @Composable () -> Unit,
    val content2: @Composable () -> Unit,
    val onBack: () -> Unit,
    val value0: Int,
    val value1: Int,
    val value2: Int
) : Function2<Composer, Int, Any?> {
    /**
     * Forwards the composer and changed flags untouched, after the captured values.
     */
    override operator fun invoke(composer: Composer, changed: Int): Any? {
        return adminScreenContent(api, section, onSelect, text0, text1, text2, text3, other, content1, content2, onBack, value0, value1, value2, composer, changed)
    }
}
