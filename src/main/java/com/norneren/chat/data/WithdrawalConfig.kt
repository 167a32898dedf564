/*
 * Bundles the withdrawal schedule state, the morning and evening window times, the minimum amount
 * and display text into one immutable value.
 */
package com.norneren.chat.data

/**
 * Only activeWindow and savedBankDetails are nullable, and no field has a default.
 */
data class WithdrawalConfig(
    val isWindowOpen: Boolean,
    val activeWindow: String?,
    val isSunday: Boolean,
    val sundayOff: Boolean,
    val morningWindow: String,
    val eveningWindow: String,
    val morningOpen: String,
    val morningClose: String,
    val eveningOpen: String,
    val eveningClose: String,
    val minWithdrawal: Int,
    val notice: String,
    val ruleText: String,
    val savedBankDetails: Map<String, String>?
)
