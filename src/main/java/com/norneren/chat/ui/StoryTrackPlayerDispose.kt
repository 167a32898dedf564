/*
 * Releases the held MediaPlayer when the enclosing disposable effect ends.
 */
package com.norneren.chat.ui

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class StoryTrackPlayerDispose(
    private val scope: DisposableEffectScope,
    private val trackPlayer: MediaPlayer
) : DisposableEffectResult {
    override fun dispose() {
        // runCatching swallows any exception from release, so dispose itself never throws it.
        runCatching {
            trackPlayer.release()
        }
    }
}
