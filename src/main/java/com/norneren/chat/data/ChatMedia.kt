/*
 * Holds one chat media item; all five fields must be passed, none defaulted.
 */
package com.norneren.chat.data

data class ChatMedia(
    val id: String,
    val type: String,
    val url: String,
    val fileName: String,
    val createdAt: String
)
