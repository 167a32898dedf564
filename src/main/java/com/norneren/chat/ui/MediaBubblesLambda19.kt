package com.norneren.chat.ui

import androidx.compose.runtime.Composer

import com.norneren.chat.data.ChatMessage

/**
 * A (Composer, Int) function object bundling message, callbacks and size values for lambda19Body.
 */
class MediaBubblesLambda19(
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
     * Arguments go in lambda19Body's declared order, with composer and changed appended last.
     */
    override operator fun invoke(composer: Composer, changed: Int) {
        lambda19Body(message, isMine, onOpen, url, onLongPress, onReply, showTime, onDownload, onPlay, onStop,
            onSeek, onRetry, onSave, onDelete, width, height, padding, composer, changed)
    }
}
