/*
 * Restores the view's saved keepScreenOn value when the enclosing effect is disposed.
 */
package com.norneren.chat.ui

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

class KeepScreenOnDispose(private val view: View, private val prev: Boolean) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = prev
    }
}
