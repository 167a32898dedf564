package com.norneren.chat.ui

import androidx.compose.runtime.Composable
import com.norneren.chat.data.StoryItem

/**
 * Composable body that forwards the captured story arguments to StoryViewerScreen.
 */
class StoryViewerKtExternalSyntheticLambda6(
    private val items: List<StoryItem>,
    private val index: Int,
    private val paused: () -> Unit,
    private val resumed: (StoryItem) -> Unit,
    private val onAction: (StoryItem, String) -> Unit,
    private val onChange: (StoryItem) -> Unit,
    private val deleted: (StoryItem) -> Unit,
    private val reported: () -> Unit,
    private val statusSaved: (StoryItem) -> Unit,
) {
    @Composable
    operator fun invoke() {
        // The arguments go by position, so their order must match StoryViewerScreen's parameters.
        StoryViewerScreen(
            items,
            index,
            paused,
            resumed,
            onAction,
            onChange,
            deleted,
            reported,
            statusSaved,
        )
    }
}
