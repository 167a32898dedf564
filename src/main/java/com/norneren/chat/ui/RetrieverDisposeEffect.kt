/*
 * Effect cleanup that stops the retriever captured at construction and then clears the shared
 * state.
 */
package com.norneren.chat.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.norneren.chat.util.SmsOtpRetriever

/** Disposes the SMS retriever when the composable leaves composition. */
class RetrieverDisposeEffect(
    private val retriever: SmsOtpRetriever,
    private val smsRetriever: MutableState<SmsOtpRetriever?>,
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        // Stops the captured instance, even if the shared state now holds a different one.
        retriever.stop()
        smsRetriever.value = null
    }
}
