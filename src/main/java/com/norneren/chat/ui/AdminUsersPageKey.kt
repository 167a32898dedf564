/*
 * Applies the key function to the item at a list index to give that row its key.
 */
package com.norneren.chat.ui

import org.json.JSONObject

class AdminUsersPageKey(
    private val key: (JSONObject) -> Any,
    private val items: List<JSONObject>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
