/*
 * Renders one daily registration entry as a mini bar labeled with the last five characters of its
 * date string.
 */
package com.norneren.chat.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONArray

internal class AdminAnalyticsRegistrationItem(val registrations: JSONArray) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, it: Int) {
        // An index that is out of range or that holds a non-object renders nothing.
        val obj = registrations.optJSONObject(it) ?: return
        val date = obj.optString("date")
        MiniBar(date.takeLast(5), obj.optInt("count"), registrations)
    }
}
