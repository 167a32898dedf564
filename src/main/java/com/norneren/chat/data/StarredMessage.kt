/*
 * Holds a starred message's ids, sender name, content and creation time.
 */
package com.norneren.chat.data

data class StarredMessage(val id: String, val conversationId: String, val senderName: String, val content: String, val createdAt: String)
