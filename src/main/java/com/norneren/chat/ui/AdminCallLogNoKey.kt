package com.norneren.chat.ui

/** Default per-item callback for the call-log list; yields null for every item. */
internal object AdminCallLogNoKey : (Any?) -> Any? {
    /**
     * Ignores the item, so every position gets the same null.
     */
    override fun invoke(item: Any?): Any? = null
}
