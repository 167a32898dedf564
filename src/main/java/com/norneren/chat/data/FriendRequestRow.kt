/*
 * One friend request row: its id, the user involved, and whether it is incoming.
 */
package com.norneren.chat.data

data class FriendRequestRow(val id: String, val user: User, val incoming: Boolean)
