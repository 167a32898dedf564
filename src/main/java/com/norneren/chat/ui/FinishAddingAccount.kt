/*
 * Ends the add-account flow, then hands any session user to onUser.
 */
package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.User

internal fun finishAddingAccount(state: ShellState, session: Session, onUser: (User) -> Unit) {
    state.addingAccount = false
    // With a null user the flag is still cleared and onUser is skipped.
    session.user?.let { onUser(it) }
}
