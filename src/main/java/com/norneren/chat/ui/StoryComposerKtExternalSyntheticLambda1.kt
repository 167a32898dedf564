package com.norneren.chat.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Zero-argument callback that forwards its captured states, context and launcher to
 * storyComposerLambda, so each call sees the states' current values.
 */
class StoryComposerKtExternalSyntheticLambda1(
    private val state: MutableState<*>,
    private val context: Context,
    private val state1: MutableState<*>,
    private val state2: MutableState<*>,
    private val state3: MutableState<*>,
    private val launcher: ManagedActivityResultLauncher<*, *>,
    private val state4: MutableIntState
) : Function0<Any?> {
    /**
     * Returns whatever storyComposerLambda returns.
     */
    override fun invoke(): Any? {
        return storyComposerLambda(state, context, state1, state2, state3, launcher, state4)
    }
}
