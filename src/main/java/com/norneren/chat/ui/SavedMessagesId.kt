/*
 * Looks up the saved-messages id, giving null when the call throws.
 */
package com.norneren.chat.ui

import com.norneren.chat.Session

internal suspend fun savedMessagesId(session: Session): String? {
    return runCatching { session.api.savedMessages() }.getOrNull()
}
