/*
 * Archives conversations in order; the first exception stops the loop and becomes a failed Result.
 */
package com.norneren.chat.ui

import com.norneren.chat.data.Api

internal suspend fun chatsArchiveResult(api: Api): Result<Unit> = runCatching {
    api.conversations().forEach { api.archiveConversation(it.id, true) }
}
