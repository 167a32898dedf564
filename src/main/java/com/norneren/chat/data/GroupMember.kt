/*
 * A member's profile, online flag and role; joinedAt defaults to an empty string.
 */
package com.norneren.chat.data

data class GroupMember(
    val id: String,
    val publicId: String,
    val username: String,
    val fullName: String,
    val profilePhoto: String?,
    val isOnline: Boolean,
    val role: String,
    val joinedAt: String = ""
)
