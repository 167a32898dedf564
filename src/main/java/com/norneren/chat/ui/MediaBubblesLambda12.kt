package com.norneren.chat.ui

import androidx.compose.runtime.Composer

import com.norneren.chat.data.ChatMessage

/**
 * A (Composer, Int) function object holding every argument lambda12Body needs, usable wherever
 * that composable function type is expected.
 */
class MediaBubblesLambda12(
    val message: ChatMessage,
    val isMine: Boolean,
    val onOpen: (ChatMessage) -> Unit,
    val url: String?,
    val onLongPress: (ChatMessage) -> Unit,
    val onReply: (ChatMessage) -> Unit,
    val showTime: Boolean,
    val onDownload: (ChatMessage) -> Unit,
    val onPlay: (ChatMessage) -> Unit,
    val onStop: (ChatMessage) -> Unit,
    val onSeek: (Float) -> Unit,
    val onRetry: ((ChatMessage) -> Unit)?,
    val onSave: ((ChatMessage) -> Unit)?,
    val onDelete: ((ChatMessage) -> Unit)?,
    val width: Int,
    val height: Int,
    val padding: Int,
) : (Composer, Int) -> Unit {
    /**
     * Forwards the fields in lambda12Body's parameter order, then composer and changed unchanged.
     */
    override operator fun invoke(composer: Composer, changed: Int) {
        lambda12Body(message, isMine, onOpen, url, onLongPress, onReply, showTime, onDownload, onPlay, onStop,
            onSeek, onRetry, onSave, onDelete, width, height, padding, composer, changed)
    }
}
