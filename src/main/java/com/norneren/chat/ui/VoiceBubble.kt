package com.norneren.chat.ui

import androidx.compose.runtime.Composable

import com.norneren.chat.data.ChatMessage

/**
 * Entry of the voice and audio bubble: takes every argument VoiceBubbleBody needs and hands them over.
 */
@Composable
fun VoiceBubble(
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
    // Same argument order as VoiceBubbleBody.
    VoiceBubbleBody(message, isMine, onOpen, url, onLongPress, onReply, showTime, onDownload, onPlay, onStop,
        onSeek, onRetry, onSave, onDelete, width, height, padding)
}
