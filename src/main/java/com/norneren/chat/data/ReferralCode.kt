/*
 * Holds one referral code with optional usage, user photo and expiry details.
 */
package com.norneren.chat.data

data class ReferralCode(val id: String, val code: String, val usedBy: String? = null, val usedByPublicId: String? = null, val usedByPhoto: String? = null, val expiresAt: String? = null)
