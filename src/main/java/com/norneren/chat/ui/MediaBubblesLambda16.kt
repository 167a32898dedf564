package com.norneren.chat.ui

import androidx.compose.runtime.Composer

import com.norneren.chat.data.ChatMessage

/**
 * A (Composer, Int) function object carrying the full set of bubble arguments that lambda16Body
 * takes.
 */
class MediaBubblesLambda16(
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
     * Field order here must match lambda16Body's parameters; composer and changed pass through as
     * given.
     */
    override operator fun invoke(composer: Composer, changed: Int) {
        lambda16Body(message, isMine, onOpen, url, onLongPress, onReply, showTime, onDownload, onPlay, onStop,
            onSeek, onRetry, onSave, onDelete, width, height, padding, composer, changed)
    }
}
