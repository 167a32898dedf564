/*
 * Merges a delivery or seen receipt into a message list, matching either one message by id or all
 * of my messages in a conversation, and returns the original list instance when nothing matched.
 */
package com.norneren.chat.ui

import com.norneren.chat.data.ChatMessage

object MessageReceipts {
    fun applyReceipt(
        messages: List<ChatMessage>,
        messageId: String,
        delivered: Boolean,
        seen: Boolean,
        conversationId: String? = null
    ): List<ChatMessage> {
        if (messages.isEmpty()) return messages
        var changed = false
        val updated = messages.map { msg ->
            // A blank message id marks all of my messages in the conversation.
            val matches = if (messageId.isNotBlank()) {
                msg.id == messageId
            } else {
                // With a blank message id and no conversation id, nothing matches and the input
                // list is returned as is.
                !conversationId.isNullOrBlank() && msg.mine && msg.conversationId == conversationId
            }
            if (matches) {
                changed = true
                msg.copy(
                    delivered = msg.delivered || delivered || seen,
                    seen = msg.seen || seen
                )
            } else {
                msg
            }
        }
        return if (changed) updated else messages
    }
}
