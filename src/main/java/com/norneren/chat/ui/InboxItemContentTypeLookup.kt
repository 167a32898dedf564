/*
 * Turns a per-item content type function into an index lookup.
 */
package com.norneren.chat.ui

internal class InboxItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(it: Int) = contentType(items[it])
}
