/*
 * Returns key applied to items[index] for the given index.
 */
package com.norneren.chat.ui

class ArchivedFolderItemKey(internal val key: (Any?) -> Any?, internal val items: List<*>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
