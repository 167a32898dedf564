/*
 * Turns an item-based content-type function into an index-based one by casting the index and
 * reading items at it.
 */
package com.norneren.chat.ui

class ReportsItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        // A non-Number argument throws ClassCastException, and an out-of-range index throws from
        // the list.
        return invoke((p1 as Number).toInt())
    }

    operator fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
