package com.norneren.chat.ui

/** Maps a list index to the key of the item at that position. */
private class AdminCallLogKeyAdapter<T>(
    private val key: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    /**
     * Index must be within items, or List throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
