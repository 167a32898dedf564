package com.norneren.chat.ui

import androidx.compose.runtime.Composer

/**
 * Composable body that forwards the captured story arguments to storyViewerLambda.
 */
class StoryViewerKtExternalSyntheticLambda6(
    private val items: List<*>,
    private val index: Int,
    private val paused: () -> Unit,
    private val resumed: (Any?) -> Unit,
    private val onAction: Function2<*, *, *>,
    private val onChange: (Any?) -> Unit,
    private val deleted: (Any?) -> Unit,
    private val reported: () -> Unit,
    private val statusSaved: (Any?) -> Unit,
    private val changed: Int,
    private val defaults: Int
) : Function2<Composer, Int, Any?> {
    override fun invoke(composer: Composer, force: Int): Any? {
        // The composer and force are passed last, after the captured changed and defaults values,
        // so argument order must match storyViewerLambda.
        return storyViewerLambda(
            items,
            index,
            paused,
            resumed,
            onAction,
            onChange,
            deleted,
            reported,
            statusSaved,
            changed,
            defaults,
            composer,
            force
        )
    }
}
