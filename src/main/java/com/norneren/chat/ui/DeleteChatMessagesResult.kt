package com.norneren.chat.ui

import com.norneren.chat.data.Api

/** Deletes messages within each conversation (chat records remain); a failed single delete is skipped. */
fun deleteChatMessagesResult(api: Api): Result<Unit> =
    runCatching {
        for (c in api.conversations(true)) {
            for (m in api.messages(c.id)) {
                // Each failed delete is swallowed so the rest continue; only a failed listing
                // fails the result.
                runCatching { api.deleteMessage(m.id) }
            }
        }
    }
