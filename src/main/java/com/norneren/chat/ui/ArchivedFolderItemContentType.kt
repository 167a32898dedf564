/*
 * Turns an index into the content type of items[index] via contentType.
 */
package com.norneren.chat.ui

class ArchivedFolderItemContentType(internal val contentType: (Any?) -> Any?, internal val items: List<*>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
