/*
 * A function that ignores its argument and always returns null.
 */
package com.norneren.chat.ui

object ArchivedFolderNoKey : Function1<Any?, Nothing?> {
    override fun invoke(c: Any?): Nothing? = null
}
