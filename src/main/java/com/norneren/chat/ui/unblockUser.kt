/*
 * Unblocks one user by id and turns any thrown exception into a failed Result.
 */
package com.norneren.chat.ui

import com.norneren.chat.data.Api
import com.norneren.chat.data.User

fun unblockUser(api: Api, user: User): Result<Unit> =
    runCatching { api.unblock(user.id) }
