package com.norneren.chat.ui

import androidx.compose.foundation.pager.PagerState
import com.norneren.chat.data.StoryItem
import kotlinx.coroutines.CoroutineScope

class ScrollToStoryPage(
    private val pagerState: PagerState,
    private val idx: Int,
    private val stories: List<StoryItem>
) : suspend (CoroutineScope) -> Unit {
    /**
     * Clamps the target page, e.g. 5 stories give lastIndex 4, so idx 7 becomes 4.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // With an empty list the cap is -1, and coerceAtLeast then yields page 0.
        pagerState.scrollToPage(idx.coerceAtMost(stories.lastIndex).coerceAtLeast(0))
    }
}
