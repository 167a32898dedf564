package com.norneren.chat.ui

import android.media.MediaPlayer

import androidx.compose.runtime.DisposableEffectResult

// Releases the voice player when the effect leaves composition; release errors are ignored.
class VoiceBubbleDispose(
    val player: MediaPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        // Wrapped so a throwing release never escapes dispose().
        runCatching { player.release() }
    }
}
