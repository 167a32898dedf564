/*
 * Turns an item-based key function into an index-based one, so the key is computed from items at
 * that index.
 */
package com.norneren.chat.ui

class ReportsItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return invoke((p1 as Number).toInt())
    }

    operator fun invoke(i: Int): Any? {
        return key(items[i])
    }
}
