/*
 * Pairs an id string with a User as one immutable value.
 */
package com.norneren.chat.data

data class FriendRow(val id: String, val user: User)
