package com.norneren.chat.ui

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

/** Restores the view's previous keep-screen-on setting when the effect leaves composition. */
class ActiveCallScreenDisposable(
    internal val view: View,
    internal val prev: Boolean
) : DisposableEffectResult {

    /**
     * Writes back the saved value rather than false, so an earlier keep-on setting survives.
     */
    override fun dispose() {
        view.keepScreenOn = prev
    }
}
