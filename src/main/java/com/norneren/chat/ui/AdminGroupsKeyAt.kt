/*
 * Turns a per-item key function into a per-index one; an out-of-range index throws.
 */
package com.norneren.chat.ui

private class KeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? by { key(items[it]) }
