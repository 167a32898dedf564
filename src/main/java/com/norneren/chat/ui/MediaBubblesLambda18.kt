package com.norneren.chat.ui

import androidx.compose.runtime.Composable

import com.norneren.chat.data.ChatMessage

/**
 * Entry of the voice and audio bubble: takes every argument lambda18Body needs and hands them over.
 */
@Composable
fun MediaBubblesLambda18(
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
    // Same argument order as lambda18Body.
    lambda18Body(message, isMine, onOpen, url, onLongPress, onReply, showTime, onDownload, onPlay, onStop,
        onSeek, onRetry, onSave, onDelete, width, height, padding)
}
