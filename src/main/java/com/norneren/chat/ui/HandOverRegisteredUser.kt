package com.norneren.chat.ui

import com.norneren.chat.data.User

/**
 * Hands the signed-in [User] to [onIn].
 *
 * @param onIn receiver of the signed-in user
 * @param user the signed-in user
 */
internal fun handOverRegisteredUser(onIn: (User) -> Unit, user: User) {
    // Runs onIn at once on the calling thread, and its exceptions reach the caller.
    onIn(user)
}
