/*
 * Adapts a per-item content-type function to index lookup; an out-of-range index throws.
 */
package com.norneren.chat.ui

class AdminMessageViewerContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
