/*
 * Turns a per-record key function into a lookup by list position.
 */
package com.norneren.chat.ui

import org.json.JSONObject

private class AdminUserPageItemKey(
    private val key: (JSONObject) -> Any,
    private val items: List<JSONObject>
) : (Int) -> Any {
    override fun invoke(p1: Int) = key(items[p1])
}
