/*
 * Turns a per-item content-type function into a per-index one; an out-of-range index throws.
 */
package com.norneren.chat.ui

private class CtAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? by { contentType(items[it]) }
