/*
 * Passes the edited profile fields to api.updateProfile and returns the updated user, with any
 * thrown error caught as a failed Result.
 */
package com.norneren.chat.ui

import androidx.compose.runtime.MutableState
import com.norneren.chat.data.Api
import com.norneren.chat.data.User

suspend fun updateProfileResult(
    api: Api,
    fullName: MutableState<String>,
    about: MutableState<String>,
    publicId: MutableState<String>,
    username: MutableState<String>,
): Result<User> = runCatching {
    // Each field is trimmed before it is sent, while the state values themselves are only read and
    // keep their whitespace.
    api.updateProfile(
        fullName = fullName.value.trim(),
        about = about.value.trim(),
        publicId = publicId.value.trim(),
        username = username.value.trim(),
    )
}
