package com.norneren.chat.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/**
 * Dispose handler for the composer screen that releases the capture held in voiceCapture.
 */
class VoiceCaptureDispose(private val voiceCapture: MutableState<VoiceCapture?>) : DisposableEffectResult {
    override fun dispose() {
        val capture = currentVoiceCapture(voiceCapture)
        // The capture can be null, for example when none was created, so release only runs when
        // one exists.
        if (capture != null) {
            capture.release()
        }
    }
}

/** The capture held in the composer's state, if any. */
internal fun currentVoiceCapture(voiceCapture: MutableState<VoiceCapture?>): VoiceCapture? = voiceCapture.value
