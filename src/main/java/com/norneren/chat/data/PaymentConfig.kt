package com.norneren.chat.data

/** UPI deposit settings of the bookie backend. */
data class PaymentConfig(val upiId: String, val upiName: String, val upiUri: String, val qrUrl: String, val minDeposit: Int)
