/*
 * Ignores each collected Int and calls setProgress with 0 on the held progress state.
 */
package com.norneren.chat.ui

import androidx.compose.runtime.MutableFloatState
import kotlinx.coroutines.flow.FlowCollector

class ResetProgressCollector(private val progress: MutableFloatState) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        setProgress(progress, 0.0f)
    }
}
