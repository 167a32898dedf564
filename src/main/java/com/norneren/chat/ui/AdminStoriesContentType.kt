package com.norneren.chat.ui

// Maps a list index to the content type of the item at that index.
class AdminStoriesContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Unlike the key, the content type may be null; an out-of-range index throws.
     */
    override fun invoke(i: Int) = contentType(items[i])
}
