/*
 * Pairs a stored token with the User it belongs to.
 */
package com.norneren.chat.data

data class SavedAccount(val token: String, val user: User)
