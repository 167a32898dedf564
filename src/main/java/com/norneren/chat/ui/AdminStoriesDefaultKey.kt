/*
 * Supplies a key function that returns null for every item.
 */
package com.norneren.chat.ui

object AdminStoriesDefaultKey : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
