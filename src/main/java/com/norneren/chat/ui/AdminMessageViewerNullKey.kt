/*
 * Key function that ignores its argument and always returns null.
 */
package com.norneren.chat.ui

data object AdminMessageViewerNullKey : Function1<Any?, Any?> { override fun invoke(p1: Any?): Any? = null }
