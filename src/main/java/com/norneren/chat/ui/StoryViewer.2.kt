package com.norneren.chat.ui

import android.widget.VideoView
import androidx.compose.runtime.MutableState

private fun readProgress(s: androidx.compose.runtime.MutableFloatState): Float = s.floatValue
private fun readFlag(s: MutableState<Boolean>): Boolean = s.value
private fun writeFlag(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun readText(s: MutableState<String>): String = s.value
private fun readHeld(s: MutableState<Boolean>): Boolean = s.value
private fun writeHeld(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun readActive(s: MutableState<Boolean>): Boolean = s.value
private fun writeActive(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun readVideo(s: MutableState<VideoView?>): VideoView? = s.value
private fun readSeenMap(s: MutableState<Map<String, Boolean>>): Map<String, Boolean> = s.value
private fun readCountMap(s: MutableState<Map<String, Int>>): Map<String, Int> = s.value
private fun readOffset(s: androidx.compose.runtime.MutableFloatState): Float = s.floatValue

// Moves the story with the drag and fades it, but never below half opacity.
private fun applyCollapse(
    metric: Float,
    dragY: androidx.compose.runtime.MutableFloatState,
    scope: androidx.compose.ui.graphics.GraphicsLayerScope
) {
    scope.translationY = readOffset(dragY)
    // With metric 100, a drag of 200 gives 1 - 200/400 = 0.5. Upward drags would exceed 1, so they
    // are clamped to 1.
    scope.alpha = (1f - readOffset(dragY) / (metric * 4f)).coerceIn(0.5f, 1f)
}

private fun onStoryTap(
    item: com.norneren.chat.data.StoryItem,
    left: Boolean,
    idx: Int,
    onSeen: (com.norneren.chat.data.StoryItem) -> Unit,
    seen: MutableState<Map<String, Boolean>>,
    viewCount: MutableState<Map<String, Int>>
) {
    // A left tap stores false for this item, replacing any earlier true.
    seen.value = readSeenMap(seen) + (item.id to !left)
    // A left tap steps the count back one and any other tap steps it forward one, never below
    // zero. For example, idx 0 tapped left stores 0, and idx 2 tapped right stores 3.
    viewCount.value = readCountMap(viewCount) + (item.id to (idx + if (left) -1 else 1).coerceAtLeast(0))
    onSeen(item)
}

private fun onReplySent(
    onSendReply: (com.norneren.chat.data.StoryItem, String) -> Unit,
    item: com.norneren.chat.data.StoryItem,
    replyText: MutableState<String>
) {
    onSendReply(item, readText(replyText).trim())
    replyText.value = ""
}
