package com.norneren.chat.ui

/** Default per-item lookup for lazy `items` that yields no value for any item. */
class DefaultItemKey : (Any?) -> Any? {
    /**
     * Returns null for every item, so no item gets its own key.
     */
    override fun invoke(it: Any?): Any? = null
}
