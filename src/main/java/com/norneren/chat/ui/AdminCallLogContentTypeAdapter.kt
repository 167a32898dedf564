package com.norneren.chat.ui

/** Maps a list index to the content type of the item at that position. */
private class AdminCallLogContentTypeAdapter<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    /**
     * Out-of-range indices throw IndexOutOfBoundsException from items, uncaught here.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
