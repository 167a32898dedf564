/*
 * A content-type function that returns null for every item, whatever its fields.
 */
package com.norneren.chat.ui

import org.json.JSONObject

object AdminUsersPageDefaultContentType : (JSONObject) -> Any? {
    override fun invoke(item: JSONObject): Any? {
        return null
    }
}
