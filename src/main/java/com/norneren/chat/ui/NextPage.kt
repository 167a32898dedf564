/*
 * Animates the given pager forward one page from its current page, suspending until the scroll
 * finishes.
 */
package com.norneren.chat.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.pager.PagerState

@OptIn(ExperimentalFoundationApi::class)
private suspend fun scrollToNextPage(pager: PagerState) {
    pager.animateScrollToPage(pager.currentPage + 1)
}
