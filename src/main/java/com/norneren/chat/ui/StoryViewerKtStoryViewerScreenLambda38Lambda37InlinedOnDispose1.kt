package com.norneren.chat.ui

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

class StoryViewerKtStoryViewerScreenLambda38Lambda37InlinedOnDispose1(private val view: View, private val prev: Boolean) : DisposableEffectResult {
    /**
     * Restores the keepScreenOn value saved earlier instead of forcing it off.
     */
    override fun dispose() {
        view.keepScreenOn = prev
    }
}
