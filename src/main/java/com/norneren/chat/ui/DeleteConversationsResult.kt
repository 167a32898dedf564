/*
 * Deletes each listed chat in turn, and the first failing delete stops the loop.
 */
package com.norneren.chat.ui

import com.norneren.chat.data.Api

/** Delete every chat. */
fun deleteConversationsResult(api: Api): Result<Unit> =
    runCatching {
        for (c in api.conversations(true)) {
            api.deleteConversation(c.id)
        }
    }
