/*
 * Data holder for one media entry, with the caption defaulting to an empty string.
 */
package com.norneren.chat.ui

data class MediaViewerItem(
    val id: String,
    val type: String,
    val url: String,
    val title: String,
    val caption: String = ""
)
