package com.norneren.chat.ui

import androidx.compose.runtime.Composable

import com.norneren.chat.data.ChatMessage

/**
 * Entry of the image, GIF and sticker bubble: takes every argument ImageBubbleBody needs and hands them over.
 */
@Composable
fun ImageBubble(
    message: ChatMessage,
    isMine: Boolean,
    onOpen: (ChatMessage) -> Unit,
    url: String?,
    onLongPress: (ChatMessage) -> Unit,
    onReply: (ChatMessage) -> Unit,
    showTime: Boolean,
    onDownload: (ChatMessage) -> Unit,
    onPlay: (ChatMessage) -> Unit,
    onStop: (ChatMessage) -> Unit,
    onSeek: (Float) -> Unit,
    onRetry: ((ChatMessage) -> Unit)?,
    onSave: ((ChatMessage) -> Unit)?,
    onDelete: ((ChatMessage) -> Unit)?,
    width: Int,
    height: Int,
    padding: Int,
) {
    // Forwards the fields in ImageBubbleBody's parameter order.
    ImageBubbleBody(message, isMine, onOpen, url, onLongPress, onReply, showTime, onDownload, onPlay, onStop,
        onSeek, onRetry, onSave, onDelete, width, height, padding)
}
