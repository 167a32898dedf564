package com.norneren.chat.ui

import com.norneren.chat.data.Api
import com.norneren.chat.data.FriendRow

/**
 * Loads the friends list, or an empty list if the request fails.
 */
suspend fun loadFriends(api: Api): List<FriendRow> = runCatching { api.friends() }.getOrElse { emptyList() }
