/*
 * Groups conversations into a named folder by their ids, starting with none.
 */
package com.norneren.chat.data

data class ChatFolder(
    val id: String,
    val name: String,
    val emoji: String = "📁",
    val conversationIds: List<String> = emptyList()
)
