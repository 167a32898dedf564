package com.norneren.chat.ui

import com.norneren.chat.data.Api
import com.norneren.chat.data.ReferralCode

/** Fetches the user's referral codes and inviter. */
fun fetchReferrals(api: Api): Result<Pair<List<ReferralCode>, String?>> = runCatching { api.myReferrals() }
