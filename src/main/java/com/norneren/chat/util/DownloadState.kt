/*
 * Immutable snapshot of a file download's progress, result or error, with idle defaults.
 */
package com.norneren.chat.util

import java.io.File

data class DownloadState(
    val isDownloading: Boolean = false,
    val progress: Float = 0f,
    val downloadedBytes: Long = 0L,
    val totalBytes: Long = 0L,
    val error: String? = null,
    val isComplete: Boolean = false,
    val targetFile: File? = null
)
