package com.norneren.chat.ui

import androidx.compose.runtime.Composable
import com.norneren.chat.data.StoryItem

/**
 * Composable body that forwards the captured story arguments to StoryViewerScreen.
 */
class StoryViewerScreenRestart(
    private val stories: List<StoryItem>,
    private val initialIndex: Int,
    private val onClose: () -> Unit,
    private val onViewed: (StoryItem) -> Unit,
    private val onReply: (StoryItem, String) -> Unit,
    private val onViewers: (StoryItem) -> Unit,
    private val onDelete: (StoryItem) -> Unit,
    private val onNextGroup: () -> Unit,
    private val onLike: (StoryItem) -> Unit,
) {
    @Composable
    operator fun invoke() {
        // The arguments go by position, so their order must match StoryViewerScreen's parameters.
        StoryViewerScreen(
            stories,
            initialIndex,
            onClose,
            onViewed,
            onReply,
            onViewers,
            onDelete,
            onNextGroup,
            onLike,
        )
    }
}
