/*
 * One market's id, name, open and close availability, countdowns and status label; data class
 * supplies equality and copy.
 */
package com.norneren.chat.ui

data class MatkaMarket(
    val gameId: Int,
    val name: String,
    val isOpenAvailable: Boolean,
    val isCloseAvailable: Boolean,
    val openCountdownSeconds: Int,
    val closeCountdownSeconds: Int,
    val statusLabel: String
)
