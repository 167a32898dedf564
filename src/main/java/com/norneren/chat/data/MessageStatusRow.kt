package com.norneren.chat.data

/** Delivery and seen times of a message for one recipient; null until it happens. */
data class MessageStatusRow(val userId: String, val deliveredAt: String?, val seenAt: String?)
