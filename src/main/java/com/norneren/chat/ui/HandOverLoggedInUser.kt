package com.norneren.chat.ui

import com.norneren.chat.data.User

/** Hands the signed-in [User] to [onIn]. */
internal fun handOverLoggedInUser(onIn: (User) -> Unit, user: User) {
    // Calls onIn immediately on the caller's thread; nothing is stored or deferred.
    onIn(user)
}
