/*
 * Holds five Double rates, five paired Int payouts and rate-card text as one immutable value.
 */
package com.norneren.chat.data

data class GameRatesData(
    val ank: Double,
    val jodi: Double,
    val sp: Double,
    val dp: Double,
    val tp: Double,
    val ankPayout: Int,
    val jodiPayout: Int,
    val spPayout: Int,
    val dpPayout: Int,
    val tpPayout: Int,
    val rateCardText: String,
)
