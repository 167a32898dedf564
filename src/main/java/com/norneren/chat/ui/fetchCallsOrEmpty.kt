/*
 * Returns the API's call rows, or an empty list when the request throws.
 */
package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.CallRow

fun fetchCallsOrEmpty(session: Session): List<CallRow> {
    return try {
        session.api.calls()
    } catch (e: Throwable) {
        emptyList()
    }
}
