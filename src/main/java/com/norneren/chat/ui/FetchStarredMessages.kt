package com.norneren.chat.ui

import com.norneren.chat.data.Api
import com.norneren.chat.data.StarredMessage

/** Fetches messages the user starred (bookmarked). */
fun fetchStarredMessages(api: Api): Result<List<StarredMessage>> = runCatching { api.starredMessages() }
