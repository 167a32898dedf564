package com.norneren.chat.ui

/**
 * This is private to this file. Equality compares all four strings, not just the id.
 */
private data class GiphyGif(val id: String, val title: String, val preview: String, val url: String)
