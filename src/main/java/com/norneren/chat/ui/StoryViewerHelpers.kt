/*
 * Builds a VideoView for a story page that starts playing once prepared unless paused, and offers
 * one-line setters that write into Compose state holders so readers of that state recompose.
 */
package com.norneren.chat.ui

import android.content.Context
import android.net.Uri
import android.widget.VideoView
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.norneren.chat.data.StoryItem

// Top-level helpers of the story viewer: the factory that builds a video view
// for a story page, a small spacer, and the state-setting helpers used by the
// viewer screen.

private fun createVideoView(
    ctx: Context,
    item: StoryItem,
    paused: Boolean,
    onReady: (VideoView) -> Unit
): VideoView {
    return VideoView(ctx).apply {
        setVideoURI(Uri.parse(item.mediaUrl))
        // The prepared listener fires asynchronously after the URI loads, not during this apply
        // block.
        setOnPreparedListener { player ->
            player.isLooping = false
            // paused is captured when the view is created, so later changes to the caller's pause
            // state are not seen here.
            if (!paused) {
                start()
            }
        }
        // onReady runs immediately, before preparation completes, so the receiver gets a view that
        // may not be playing yet.
        onReady(this)
    }
}

@Composable
internal fun SpacerVoice() {
    Spacer(modifier = Modifier.height(12.dp))
}

private fun setFloatState(holder: androidx.compose.runtime.MutableFloatState, value: Float) {
    holder.floatValue = value
}

private fun setStringState(holder: MutableState<String>, value: String) {
    holder.value = value
}

private fun setVideoViewState(holder: MutableState<VideoView?>, value: VideoView?) {
    // Passing null clears the held view.
    holder.value = value
}

private fun setBooleanMapState(holder: MutableState<Map<String, Boolean>>, value: Map<String, Boolean>) {
    holder.value = value
}

private fun setIntMapState(holder: MutableState<Map<String, Int>>, value: Map<String, Int>) {
    holder.value = value
}

private fun setFloatStateAlt(holder: MutableFloatState, value: Float) {
    holder.floatValue = value
}
