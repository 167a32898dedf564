/*
 * Loads the call list; on an exception it returns an empty list instead.
 */
package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.CallRow

internal suspend fun reloadPeopleCalls(session: Session): List<CallRow> {
    return runCatching { session.api.calls() }.getOrElse { return emptyList() }
}
