/*
 * A function object that ignores its argument and always returns null.
 */
package com.norneren.chat.ui

private object AdminUserPageItemNull : (Any?) -> Nothing? {
    override fun invoke(any: Any?) = null
}
