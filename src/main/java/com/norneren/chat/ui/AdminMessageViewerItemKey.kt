/*
 * Adapts a per-item key function to index lookup; an out-of-range index throws.
 */
package com.norneren.chat.ui

class AdminMessageViewerItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
