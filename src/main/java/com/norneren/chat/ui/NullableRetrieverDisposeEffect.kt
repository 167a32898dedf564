/*
 * Compose effect cleanup that stops whatever SMS retriever the shared state currently holds, then
 * clears that state.
 */
package com.norneren.chat.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.norneren.chat.util.SmsOtpRetriever

class NullableRetrieverDisposeEffect(
    private val smsRetriever: MutableState<SmsOtpRetriever?>,
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        // Does nothing when the state is already null.
        smsRetriever.value?.stop()
        smsRetriever.value = null
    }
}
