package com.norneren.chat.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.norneren.chat.data.Api
import com.norneren.chat.data.User
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Copies a user-picked photo into the app cache and uploads it as the avatar.
 * The upload runs on the IO dispatcher. Failures show a toast and leave the
 * current photo untouched.
 */
suspend fun pickPhoto(
  ctx: Context,
  uri: Uri,
  onUserUpdated: (User) -> Unit,
  api: Api,
  photo: MutableState<String>,
) {
  runCatching {
    val resolver = ctx.contentResolver
    // Anything that is not reported as an image is treated as JPEG
    val type = resolver.getType(uri)?.takeIf { it.startsWith("image/") } ?: "image/jpeg"
    // Only the file extension is mapped. The upload still sends the reported type, so image/heic
    // is sent as image/heic in a .jpg file.
    val ext =
      when (type) {
        "image/png" -> "png"
        "image/gif" -> "gif"
        "image/webp" -> "webp"
        else -> "jpg"
      }
    // The timestamp gives each pick its own cache file.
    val file = File(ctx.cacheDir, "avatar-${System.currentTimeMillis()}.$ext")
    resolver.openInputStream(uri)?.use { input ->
      file.outputStream().use { input.copyTo(it) }
    } ?: error("Could not read the selected photo")
    // An empty copy is rejected before any upload.
    if (file.length() == 0L) error("Selected photo was empty")
    val fresh = withContext(Dispatchers.IO) { uploadAvatar(api, file, type) }
    photo.value = fresh.profilePhoto.orEmpty()
    onUserUpdated(fresh)
    InfoToast(ctx, "Photo updated")
  }.onFailure {
    InfoToast(ctx, it.message ?: "Photo upload failed")
  }
}
