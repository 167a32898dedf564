package com.norneren.chat.ui

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/** Disposable that releases the player when the host effect leaves composition. */
private class PlayerDisposable(
    private val scope: DisposableEffectScope,
    private val player: MediaPlayer
) : DisposableEffectResult {
    override fun dispose() {
        // runCatching swallows any exception from release() so disposal never throws.
        runCatching { player.release() }
    }
}
