/*
 * Calls api.me(); any exception becomes null, so callers must handle absence.
 */
package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.User

internal suspend fun reloadSelfLatest(session: Session): User? {
    return runCatching { session.api.me() }.getOrNull()
}
