package com.norneren.chat.ui

import com.norneren.chat.data.ChatSyncBridge

/** Push the profile rename to the bookie backend. */
suspend fun updateProfileNameResult(uid: Int, newName: String, tok: String): Result<String> =
  ChatSyncBridge.updateProfile(uid, newName, tok)
