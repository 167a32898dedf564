/*
 * A function object that returns null for every argument.
 */
package com.norneren.chat.ui

internal object AdminUserRowContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? =
        null
}
