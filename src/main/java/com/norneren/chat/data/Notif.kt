package com.norneren.chat.data

/** One row of the user's notifications list. */
data class Notif(val id: String, val title: String, val body: String, val createdAt: String)
