/*
 * Applies the given content-type function to the item at a list index, so a lazy list can group
 * rows by type.
 */
package com.norneren.chat.ui

import org.json.JSONObject

class AdminUsersPageContentType(
    private val contentType: (JSONObject) -> Any?,
    private val items: List<JSONObject>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
