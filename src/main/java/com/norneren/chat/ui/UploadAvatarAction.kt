package com.norneren.chat.ui

import com.norneren.chat.data.Api
import com.norneren.chat.data.User
import java.io.File

/**
 * Uploads the given image file as the avatar and returns the updated user.
 */
suspend fun uploadAvatar(
  api: Api,
  tmp: File,
  mime: String,
): User = api.uploadAvatar(tmp, mime)
