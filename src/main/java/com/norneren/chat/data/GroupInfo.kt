/*
 * Bundles a group's details, myRole and its GroupMember list; both invite fields default to null.
 */
package com.norneren.chat.data

data class GroupInfo(
    val id: String,
    val title: String,
    val description: String,
    val avatar: String?,
    val createdBy: String?,
    val createdAt: String,
    val myRole: String,
    val members: List<GroupMember>,
    val inviteToken: String? = null,
    val inviteUrl: String? = null,
)
