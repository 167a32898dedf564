/*
 * Value holder pairing a sub-game with number, amount and optional digit2.
 */
package com.norneren.chat.ui

data class StagedBetItem(
    val subGameId: Int,
    val subGameName: String,
    val number: String,
    val digit2: String = "",
    val amount: Double
)
