/*
 * Auth outcome with a success flag and message; token and user fields are optional, and balance
 * and flags default to zero or false.
 */
package com.norneren.chat.data

data class AuthResponse(
    val success: Boolean,
    val message: String,
    val token: String? = null,
    val userId: Int? = null,
    val username: String? = null,
    val mobileNumber: String? = null,
    val balance: Double = 0.0,
    val isRegistered: Boolean = false,
    val otpSent: Boolean = false
)
