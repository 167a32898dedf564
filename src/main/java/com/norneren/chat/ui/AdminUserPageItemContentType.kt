/*
 * Turns a per-record content-type function into a lookup by list position.
 */
package com.norneren.chat.ui

import org.json.JSONObject

private class AdminUserPageItemContentType(
    private val contentType: (JSONObject) -> Any?,
    private val items: List<JSONObject>
) : (Int) -> Any? {
    override fun invoke(p1: Int) = contentType(items[p1])
}
