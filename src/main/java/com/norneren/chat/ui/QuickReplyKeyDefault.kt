package com.norneren.chat.ui

/** Maps to: key = null (default). */
object QuickReplyKeyDefault : (Any?) -> Nothing? {
    /**
     * Returns null for any item, whatever value is passed.
     */
    override fun invoke(p1: Any?) = null
}
