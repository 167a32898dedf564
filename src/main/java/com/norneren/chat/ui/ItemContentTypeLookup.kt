package com.norneren.chat.ui

/** Maps an item index to the content type computed by [contentType] for the item at that index. */
class ItemContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * contentType sees the raw item. An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
