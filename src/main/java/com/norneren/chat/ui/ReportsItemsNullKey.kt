/*
 * Key function that ignores its argument and returns null for every item.
 */
package com.norneren.chat.ui

object ReportsItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
