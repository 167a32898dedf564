/*
 * One call-history row filled by Api.calls, which never sets otherUserId, so it stays empty.
 */
package com.norneren.chat.data

data class CallRow(
    val id: String,
    val type: String,
    val status: String,
    val otherName: String,
    val otherId: String,
    val otherUserId: String = "",
    val createdAt: String,
    val outgoing: Boolean,
    val photo: String? = null,
    val duration: Int = 0
)
