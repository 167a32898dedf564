package com.norneren.chat.ui

// Maps a list index to the key of the item at that index.
class AdminStoriesKeyOf(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * An index outside items throws, and key must never return null.
     */
    override fun invoke(i: Int) = key(items[i])
}
