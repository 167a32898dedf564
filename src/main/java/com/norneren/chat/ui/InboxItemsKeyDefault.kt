package com.norneren.chat.ui

/** Maps to: key = null (default). */
object InboxItemsKeyDefault : (Any?) -> Nothing? {
    /**
     * Ignores its argument and returns null for every item.
     */
    override fun invoke(p1: Any?) = null
}
