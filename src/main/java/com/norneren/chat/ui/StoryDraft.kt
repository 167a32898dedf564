/*
 * Holds a story's type and content, with options defaulting to a hex color, nulls or an empty
 * list.
 */
package com.norneren.chat.ui

import android.net.Uri

data class StoryDraft(
    val type: String,
    val content: String,
    val bgColor: String = "#10b981",
    val mediaUri: Uri? = null,
    val musicTitle: String? = null,
    val exceptUserIds: List<String> = emptyList(),
)
