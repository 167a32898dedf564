/*
 * Turns a per-item key function into a lookup by list index.
 */
package com.norneren.chat.ui

internal class InboxItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(it: Int) = key(items[it])
}
