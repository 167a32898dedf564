/*
 * Immutable value holding a slip's id, number, summary, total amount and game title.
 */
package com.norneren.chat.data

data class AdminPendingSlip(
    val id: Int,
    val slipNumber: String,
    val summary: String,
    val totalAmount: Double,
    val gameTitle: String
)
