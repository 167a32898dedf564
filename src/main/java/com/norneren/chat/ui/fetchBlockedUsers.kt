/*
 * Loads the blocked users and turns any thrown exception into a failed Result.
 */
package com.norneren.chat.ui

import com.norneren.chat.data.Api
import com.norneren.chat.data.User

fun fetchBlockedUsers(api: Api): Result<List<User>> =
    runCatching { api.blockedUsers() }
