package com.norneren.chat.ui

import androidx.compose.runtime.Composable

import com.norneren.chat.data.ChatMessage

/**
 * Entry of the document bubble: takes every argument DocumentBubbleBody needs and hands them over.
 */
@Composable
fun DocumentBubble(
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
    // Arguments go in DocumentBubbleBody's declared order.
    DocumentBubbleBody(message, isMine, onOpen, url, onLongPress, onReply, showTime, onDownload, onPlay, onStop,
        onSeek, onRetry, onSave, onDelete, width, height, padding)
}
