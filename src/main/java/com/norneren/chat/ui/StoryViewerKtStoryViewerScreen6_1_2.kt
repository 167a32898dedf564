package com.norneren.chat.ui

import androidx.compose.runtime.MutableFloatState
import kotlinx.coroutines.flow.FlowCollector

class StoryViewerKtStoryViewerScreen6_1_2(private val progress: MutableFloatState) : FlowCollector<Int> {
    /**
     * Every emitted value resets progress to zero; the value itself is ignored.
     */
    override suspend fun emit(value: Int) {
        storyViewerScreenLambda11(progress, 0.0f)
    }
}
