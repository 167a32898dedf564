package com.norneren.chat.ui

/** Key lookup for the quick reply chip items. */
internal class QuickReplyItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Maps a position to its chip's key. An out-of-range index throws.
     */
    override fun invoke(it: Int) = key(items[it])
}
